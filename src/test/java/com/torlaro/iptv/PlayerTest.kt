package com.torlaro.iptv

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torlaro.iptv.tv.TvActivity
import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Episode
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.Shelf
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/** Jobs 6–9: PlayerActivity started with TvActivity's extras, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before fun start() {
        server = xtream.XtreamServer.start(0, Paths.get("stubs/xtream/data.json"))
        // Library keeps its first context for the process; each test has a new sandbox.
        Library::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() = server.stop(0)

    /** The main looper is paused: step its clock (which also runs the player's thread) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** addPlaylist ends on Dispatchers.Main, so it runs on IO while the main looper turns. */
    private fun signIn(user: String) {
        Library.init(ApplicationProvider.getApplicationContext())
        val job = CoroutineScope(Dispatchers.IO).async { Library.addPlaylist("Test", base, user, user) { _, _ -> } }
        waitFor { job.isCompleted }
        runBlocking { job.await() }
    }

    /** Starts the player with the intent [play] makes TvActivity send; [created] runs before it starts. */
    private fun player(play: TvActivity.() -> Unit, created: (PlayerActivity, Player) -> Unit = { _, _ -> }): Pair<PlayerActivity, Player> {
        val tv = Robolectric.buildActivity(TvActivity::class.java).create().get()
        tv.play()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(tv).nextStartedActivityForResult.intent).create()
        val a = controller.get()
        val p = a.findViewById<PlayerView>(R.id.player_view)!!.player!!
        created(a, p)
        controller.start().resume().visible()
        return a to p
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)!!
    private fun result(a: Activity) = shadowOf(a).resultIntent!!
    private fun press(a: Activity, code: Int) =
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) and a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    private fun uri(p: Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun playsFromTheStartPositionAndClosesWithTheResult() {
        signIn("demo")
        // A film from a negative position, no subtitle: starts at 0 and closes itself at the end.
        val states = mutableListOf<Int>()
        val (film, _) = player({ playMovie(Library.db.movie(2001)!!, -5000) }) { a, p ->
            assertEquals("Ocean Deep", text(a, R.id.player_title).text.toString())
            assertEquals(View.GONE, text(a, R.id.player_subtitle).visibility)
            assertEquals(0, p.currentPosition)
            p.addListener(object : Player.Listener { override fun onPlaybackStateChanged(s: Int) { states += s } })
        }
        waitFor { film.isFinishing }
        assertTrue(Player.STATE_READY in states)
        assertTrue(result(film).getBooleanExtra("ended", false))
        assertEquals(5000, result(film).getLongExtra("durationMs", -1))
        // Media3 may put the end a few ms past the duration (5005 seen).
        assertTrue(result(film).getLongExtra("positionMs", -1) in 5000..5100)
        assertEquals(Activity.RESULT_OK, shadowOf(film).resultCode)

        // An episode from 1 s with its subtitle; Back as soon as it is ready.
        val show = Series(3001, "Ocean Tales", "", "", "", "", 0.0, "21")
        val (episode, _) = player({ playEpisode(show, Episode("4001", 1, 1, "The First Tide", "mp4", "", "", 4), 1000) }) { a, p ->
            assertEquals("Season 1 · Episode 1 · The First Tide", text(a, R.id.player_subtitle).text.toString())
            assertEquals(View.VISIBLE, text(a, R.id.player_subtitle).visibility)
            assertEquals(1000, p.currentPosition)
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(s: Int) { if (s == Player.STATE_READY) press(a, KeyEvent.KEYCODE_BACK) }
            })
        }
        waitFor { episode.isFinishing }
        assertFalse(result(episode).getBooleanExtra("ended", true))
        assertTrue(result(episode).getLongExtra("positionMs", -1) in 1000..4100)
        assertEquals(4000, result(episode).getLongExtra("durationMs", -1))
    }

    @Test
    fun liveChannelFallsBackToItsOtherFormatAndRecordsIt() {
        signIn("hls")   // m3u8 only; the stand-in's .m3u8 answers a WAV, which no playlist parser takes
        assertEquals("m3u8", Library.account!!.liveFormat)
        val (a, p) = player({ playChannel(Library.db.channel(1001)!!, Shelf.All) })
        waitFor { Library.account!!.liveFormat == "ts" }
        assertTrue(uri(p).endsWith("/live/hls/hls/1001.ts"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.player_error)!!.visibility)
    }

    @Test
    fun refusedAddressShowsWhyKeepsTheTopBarAndReportsTheError() {
        signIn("demo")
        // An unknown channel: the server refuses both its address and its fallback.
        val (a, p) = player({ playChannel(Channel(9999, 0, "Gone", "", "1"), Shelf.All) })
        val error = text(a, R.id.player_error)
        waitFor { error.visibility == View.VISIBLE }
        assertTrue(uri(p).endsWith("/9999.m3u8"))   // the fallback was tried and is not retried
        val refused = a.getString(R.string.player_error_refused)
        assertEquals(a.getString(R.string.player_error, refused), error.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.player_top_bar)!!.visibility)
        press(a, KeyEvent.KEYCODE_BACK)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS: $refused", result(a).getStringExtra("error"))
        assertFalse(result(a).getBooleanExtra("ended", true))
    }

    @Test
    fun channelKeysAndDpadZapThroughTheShelfWrappingAround() {
        signIn("demo")
        // News, by number: 1001 (1), 1002, 1003, 1004, 1017 (5), 1018 "Weather Now" (6).
        val (a, p) = player({ playChannel(Library.db.channel(1018)!!, Shelf.InCategory("1")) })
        val view = a.findViewById<PlayerView>(R.id.player_view)!!
        fun on(title: String, subtitle: String, id: Long) {
            assertEquals(title, text(a, R.id.player_title).text.toString())
            assertEquals(subtitle, text(a, R.id.player_subtitle).text.toString())
            assertTrue(uri(p).endsWith("/live/demo/demo/$id.ts"))
        }
        assertTrue(press(a, KeyEvent.KEYCODE_CHANNEL_DOWN))
        on("Ocean News", "Channel 1", 1001)
        assertTrue(press(a, KeyEvent.KEYCODE_CHANNEL_UP))
        on("Weather Now", "Channel 6", 1018)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)   // the controls are showing: D-pad is theirs
        on("Weather Now", "Channel 6", 1018)
        view.hideController()
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        on("City Desk", "Channel 5", 1017)
        view.hideController()
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        on("Weather Now", "Channel 6", 1018)

        // A shelf of one channel (here Favorites) passes no list: the keys change nothing.
        Library.db.toggleFavorite(Kind.LIVE, 1002)
        val (one, q) = player({ playChannel(Library.db.channel(1002)!!, Shelf.Favorites) })
        assertTrue(press(one, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals("Harbor News 24", text(one, R.id.player_title).text.toString())
        assertTrue(uri(q).endsWith("/1002.ts"))
    }

    @Test
    fun pickedSubtitleFileIsAttachedAtTheSamePositionAndSelected() {
        signIn("demo")
        val (a, p) = player({ playMovie(Library.db.movie(2001)!!, 2000) }) { _, p -> p.pause() }
        waitFor { p.playbackState == Player.STATE_READY }
        Robolectric.setupContentProvider(PickedDocs::class.java, "docs")
        fun pick(name: String, body: String) {
            val id = "${PickedDocs.names.size}"
            PickedDocs.names[id] = name
            File(a.cacheDir, id).writeText(body)
            a.findViewById<View>(R.id.player_subtitle_file)!!.performClick()
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/$id")))
        }
        fun selected() = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
            .map { it.getTrackFormat(0).label }

        pick("film.en.srt", "1\n00:00:01,000 --> 00:00:04,000\nHello\n")
        waitFor { selected() == listOf("film.en") }
        assertEquals(2000, p.currentPosition)
        assertFalse(p.playWhenReady)
        pick("film.ass", "[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n" +
            "Dialogue: 0,0:00:01.00,0:00:04.00,Default,Hi\n")
        waitFor { selected() == listOf("film") }
        assertEquals(2, p.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.size)
        assertEquals(2000, p.currentPosition)

        pick("film.txt", "not subtitles")
        assertEquals(a.getString(R.string.player_subtitle_types), ShadowToast.getTextOfLatestToast())
        assertEquals(2, p.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.size)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        a.findViewById<View>(R.id.player_subtitle_file)!!.performClick()
        assertEquals(a.getString(R.string.player_no_file_picker), ShadowToast.getTextOfLatestToast())
    }
}

/** A picker's document provider: the file's name is its DISPLAY_NAME, not in its address. */
private class PickedDocs : ContentProvider() {
    companion object { val names = mutableMapOf<String, String>() }
    override fun onCreate() = true.also { names.clear() }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri.lastPathSegment])) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
