/*
 * Robolectric tests for ResourceManager's queued archive downloads, the UnpackerEx zip unpacker,
 * and the page link that plays a downloaded voice file. setUp starts a local HTTP server that
 * builds a zip for each requested name and points the two resource-URL settings at it. download()
 * saves a sounds queue, starts the download, and blocks until the first completion or failure
 * callback. The counter is atomic and the failure volatile so the waiting test thread sees what
 * the callbacks set.
 */
package jp.pelleria.support

import android.preference.PreferenceManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import jp.co.ex.million_monster.R
import jp.pelleria.activities.MainActivity
import jp.pelleria.recordMediaPlayers
import jp.pelleria.waitFor
import org.junit.After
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
import org.zeroturnaround.zip.ZipUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ResourceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address for the
     * prefix setting.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val completed = AtomicInteger()
    @Volatile
    private var failure: Exception? = null

    /** Serves /res/NAME.zip as an archive holding NAME/voice.wav; anything else is 404. */
    @Before
    fun setUp() {
        server.createContext("/res/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/res/").removeSuffix(".zip")
            val body = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("$name/voice.wav")); it.write(name.toByteArray()) }
            }.toByteArray()
            // A name starting with missing gets 404 with length -1, meaning no body; the zip built
            // for it is then not sent.
            if (name.startsWith("missing")) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
            exchange.close()
        }
        server.start()
        sp.edit().putString("prefixResourceSetting", "http://127.0.0.1:${server.address.port}/res/")
                .putString("suffixResourceSetting", ".zip").commit()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun download(vararg queue: String) {
        ResourceManager.saveNextDownloadQueue(sp, ResourceManager.Type.sounds, arrayListOf(*queue))
        ResourceManager.startDownload(app, sp, { completed.incrementAndGet() }, { failure = it })
        waitFor { completed.get() > 0 || failure != null }
    }

    @Test
    fun queuedArchivesAreFetchedInTurnAndUnpacked() {
        download("v1", "v2")
        val sounds = File(app.filesDir, "sounds")
        assertEquals("v1", File(sounds, "v1/voice.wav").readText())
        assertEquals("v2", File(sounds, "v2/voice.wav").readText())
        assertEquals("v2", ResourceManager.getLastDownloadedResource(sp, ResourceManager.Type.sounds))
        assertEquals("{\"1\":\"v2\"}", ResourceManager.getVersionMap(sp))
        // After both archives the saved queue is an empty string rather than removed.
        assertEquals("", sp.getString("soundsQueue", null))
        // The pause gives a second, unwanted completion time to arrive before checking that there
        // was only one.
        Thread.sleep(100)
        assertEquals(1, completed.get())
        assertFalse(File(app.filesDir, "v1").exists())
    }

    @Test
    fun failedFetchStopsTheChainAndKeepsTheQueue() {
        // missing1 fails first, so v3 is not fetched and the saved comma-joined queue is left as
        // it was.
        download("missing1", "v3")
        assertTrue(failure!!.message!!.contains("404"))
        assertEquals("missing1,v3", sp.getString("soundsQueue", null))
        assertEquals(0, completed.get())
        assertFalse(File(app.filesDir, "sounds/v3").exists())
    }

    @Test
    fun unpackerSkipsUnmappedEntriesAndOpensWhatItWrites() {
        val zip = File(app.cacheDir, "a.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("keep/a.wav", "skip/b.wav").forEach { out.putNextEntry(ZipEntry(it)); out.write(1) }
        }
        val toDir = File(app.filesDir, "sounds")
        // The mapper returns null for an entry to skip and the output name otherwise, so
        // skip/b.wav is not written.
        ZipUtil.iterate(zip, UnpackerEx(toDir) { name -> name.takeUnless { it.startsWith("skip") } })
        val written = File(toDir, "keep/a.wav")
        assertTrue(written.exists() && !File(toDir, "skip").exists())
        fun others(file: File) = Files.getPosixFilePermissions(file.toPath()).filter { it.name.startsWith("OTHERS") }.toSet()
        // Unpacked files end up readable by others, and the target directory is also searchable by
        // others.
        assertEquals(setOf(PosixFilePermission.OTHERS_READ), others(written))
        assertEquals(setOf(PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE), others(toDir))
    }

    @Test
    fun cvexPlaysADownloadedFile() {
        download("v4")
        val players = recordMediaPlayers()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.requireViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient

        // A CVEXcheck link names a path in braces under filesDir/sounds. An existing file is
        // played and the link handled, while a missing one returns false and starts no new player.
        assertTrue(client.shouldOverrideUrlLoading(webView, "app://CVEXcheck{v4/voice.wav}"))
        val played = players.map { shadowOf(it).sourceUri?.path }
        assertTrue(played.contains(File(app.filesDir, "sounds/v4/voice.wav").path))
        assertFalse(client.shouldOverrideUrlLoading(webView, "app://CVEXcheck{v4/none.wav}"))
        assertEquals(played.size, players.size)
    }
}
