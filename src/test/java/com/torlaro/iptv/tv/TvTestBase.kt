package com.torlaro.iptv.tv

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torlaro.iptv.tv.data.Library
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xtream.XtreamServer

/**
 * The TV interface's tests: the Xtream stand-in on a free port, a clean Library for each test,
 * then TvActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class TvTestBase {
    lateinit var server: HttpServer
    val address get() = "http://127.0.0.1:${server.address.port}"

    val compose = createAndroidComposeRule<TvActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = XtreamServer.start(0, Paths.get("stubs/xtream/data.json"))
            // Library keeps its first context for the process: each test starts it afresh.
            Library::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
            Library.init(ApplicationProvider.getApplicationContext())
            Library.unlocked = false
        }
        override fun after() = server.stop(0)
    }).around(compose)

    /** Waits until a node with [text] (a substring) is there. */
    fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = true, timeoutMs: Long = 30_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node with [text] through its click action: TV screens scroll, a touch may miss. */
    fun AndroidComposeTestRule<*, *>.click(text: String) =
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Signs in as demo, off the main thread: Library.addPlaylist ends on Dispatchers.Main. */
    fun signIn() {
        val signIn = CompletableFuture.supplyAsync { runBlocking { Library.addPlaylist("Test", address, "demo", "demo") { _, _ -> } } }
        until { signIn.isDone }
        signIn.get()
        compose.waitFor("Welcome back")
    }

    /** Waits for [done], letting the main looper run what background work hands to Dispatchers.Main. */
    fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Clicks the node described as [desc]: a rail item or a poster. */
    fun tap(desc: String) =
        compose.onNode(hasContentDescription(desc) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}
