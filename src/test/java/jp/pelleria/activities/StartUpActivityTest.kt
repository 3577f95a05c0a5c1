/*
 * Checks the start screen in Robolectric. The movie is reported prepared through the VideoView's
 * shadow, and taps go through real click and touch dispatch. The next screen is read from the
 * shadow's record of started activities rather than run, and dialogs are read back through
 * ShadowAlertDialog. The clear-cache test polls because the deletions run on another thread. The
 * last two tests check what ends up in the default preferences.
 */
package jp.pelleria.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView
import jp.co.ex.million_monster.R
import jp.pelleria.idle
import jp.pelleria.recordMediaPlayers
import jp.pelleria.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartUpActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val sp = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() {
        // Every test can then prepare any media source.
        recordMediaPlayers()
    }

    /**
     * A null intent lets Robolectric build the activity with its default intent.
     */
    private fun start(intent: Intent? = null) =
            Robolectric.buildActivity(StartUpActivity::class.java, intent).setup().get()

    /** Prepares the movie as the player would, with the given audio session. */
    private fun prepareMovie(activity: StartUpActivity, audioSession: Int): MediaPlayer {
        // The session id chooses the path: the tests show that a nonzero id plays the movie and
        // zero skips it.
        val player = MediaPlayer().apply { audioSessionId = audioSession }
        shadowOf(activity.requireViewById<VideoView>(R.id.videoView)).onPreparedListener.onPrepared(player)
        return player
    }

    private fun assertMainActivityStarted(activity: StartUpActivity) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The next screen must be started with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun startPlaysThePreparedMovieThenOpensMainActivity() {
        val activity = start()
        prepareMovie(activity, 1)
        val startButton = activity.requireViewById<View>(R.id.startButton)
        assertEquals(View.VISIBLE, startButton.visibility)

        startButton.performClick()
        val video = shadowOf(activity.requireViewById<VideoView>(R.id.videoView))
        // After Start the movie plays, the cache button hides, and the main screen waits for the
        // movie's end.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.clearCacheButton).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        video.onCompletionListener.onCompletion(null)
        assertMainActivityStarted(activity)
    }

    @Test
    fun startOpensMainActivityAtOnceWhenTheMovieCannotPlay() {
        val activity = start()
        // Session 0 shows the still image and makes Start open the main screen without the movie.
        prepareMovie(activity, 0)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.startImageView).visibility)

        activity.requireViewById<View>(R.id.startButton).performClick()
        assertMainActivityStarted(activity)
    }

    @Test
    fun movieSoundFollowsTheSeSetting() {
        // The movie's volume follows playSE: 1 by default, 0 once the setting is false.
        assertEquals(1f, shadowOf(prepareMovie(start(), 1)).leftVolume)
        sp.edit().putBoolean("playSE", false).commit()
        assertEquals(0f, shadowOf(prepareMovie(start(), 1)).leftVolume)
    }

    @Test
    fun clearCacheAsksThenDeletesUnusedFiles() {
        // The archive and the cached page should go, while the file unpacked into the sounds
        // folder should stay.
        val archive = File(context.filesDir, "sounds_v2.zip").apply { writeText("zip") }
        val unpacked = File(context.filesDir, "sounds/a.wav").apply { parentFile!!.mkdirs(); writeText("wav") }
        val cached = File(context.cacheDir, "page.html").apply { writeText("html") }
        val activity = start()
        val button = activity.requireViewById<View>(R.id.clearCacheButton)

        button.performClick()
        idle()
        assertEquals("キャッシュを削除しますか？", latestMessage())
        val no = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("キャンセル", no.text)
        // Cancelling leaves every file in place.
        no.performClick()
        idle()
        assertTrue(archive.exists() && cached.exists())

        button.performClick()
        idle()
        val yes = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("OK", yes.text)
        yes.performClick()
        // Deletion runs on another thread, so the test polls until both files are gone.
        waitFor { !archive.exists() && !cached.exists() }
        assertTrue(unpacked.exists())
        assertEquals("キャッシュを削除しました", latestMessage())
    }

    @Test
    fun tapShowsAnEffectAndReachesTheButtons() {
        val activity = start()
        val tapLayout = activity.requireViewById<RelativeLayout>(R.id.tap_layout)
        val hit = Rect().also { activity.requireViewById<View>(R.id.clearCacheButton).getHitRect(it) }
        fun touch(action: Int) = tapLayout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, hit.exactCenterX(), hit.exactCenterY(), 0))

        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // A tap adds one effect view to the tap layout and still reaches the button beneath it;
        // the effect view later removes itself.
        assertEquals(1, tapLayout.childCount)
        idle()
        assertEquals("キャッシュを削除しますか？", latestMessage())
        waitFor { tapLayout.childCount == 0 }
    }

    @Test
    fun installReferrerIsStoredFromTheIntent() {
        // A cid query is stored as the install referrer; a later intent without one leaves the
        // stored value as it was.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("app://open?cid=campaign1")))
        assertEquals("campaign1", sp.getString("installReferrer", null))
        start(Intent(Intent.ACTION_VIEW, Uri.parse("app://open?other=1")))
        assertEquals("campaign1", sp.getString("installReferrer", null))
    }

    @Test
    fun oldPreferencesAreMigrated() {
        // On start, each old entry should reach the default preferences with its type kept, and
        // the old file should be emptied.
        val old = context.getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE)
        old.edit().putBoolean("playBGM", false).putString("appToken", "t1").putInt("count", 3).commit()
        start()
        assertFalse(sp.getBoolean("playBGM", true))
        assertEquals("t1", sp.getString("appToken", null))
        assertEquals(3, sp.getInt("count", 0))
        assertTrue(old.all.isEmpty())

        // A second start changes nothing, because the old file is now empty.
        sp.edit().putBoolean("playBGM", true).commit()
        start()
        assertTrue(sp.getBoolean("playBGM", false))
    }
}
