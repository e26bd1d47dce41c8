/*
 * Tests of the movie and series detail screens and of saved watch progress, each run after signing
 * in as demo. open() walks the rail, a category and then a poster. Presses of Play or Resume are
 * checked through the PlayerActivity intent the shadow activity records. Closing the player is
 * done by handing TvActivity a result that carries position and duration. Progress is also written
 * and read straight through Library.db, and state carries from step to step, so a saved position
 * changes the buttons and Continue watching rows that later steps click.
 */
package com.torlaro.iptv.tv

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.torlaro.iptv.PlayerActivity
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Progress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Signed in as demo before each test. */
abstract class SignedInTvBase : TvTestBase() {
    @Before
    fun signInAsDemo() = signIn()

    /** Waits for a node with [text]. */
    fun see(text: String, substring: Boolean = true) = compose.waitFor(text, substring)
}

/** Jobs 17 movie detail, 18 series detail and 19 watch progress, against the Xtream stand-in. */
class DetailTest : SignedInTvBase() {
    /** From the rail's [section], through the category [category], opens the poster [title]. */
    private fun open(section: String, category: String, title: String) {
        tap(section)
        see(category, substring = false)
        compose.click(category)
        see("$category · ") // that category's own list, not the one before it
        // Posters show artwork, so they are found by content description plus a click action.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(title) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(title)
    }

    /** The PlayerActivity intent the last click started. */
    private fun started(): Intent = shadowOf(compose.activity).nextStartedActivityForResult.intent.also {
        // Fails unless the recorded start is the player itself.
        assertEquals(PlayerActivity::class.java.name, it.component!!.className)
    }

    /** PlayerActivity closes: its result goes back to TvActivity. */
    private fun closePlayer(intent: Intent, positionMs: Long, durationMs: Long) {
        // receiveResult delivers the result to the activity that started the player for a result.
        // The extras use the names a closing player returns.
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_OK,
            Intent().putExtra("positionMs", positionMs).putExtra("durationMs", durationMs).putExtra("ended", false))
        // Lets saving and recomposition finish before the test reads the screen or the database.
        compose.waitForIdle()
    }

    private fun assertStarted(url: String, fromMs: Long) = started().also {
        assertEquals("$address$url", it.getStringExtra("url"))
        // The default of -1 shows a missing start position apart from 0.
        assertEquals(fromMs, it.getLongExtra("startPositionMs", -1))
    }

    @Test
    fun movieDetailShowsTheServersInfoPlaysResumesAndRestartsAndKeepsAFavourite() {
        open("Movies", "Documentary", "Ocean Deep")
        see("A slow dive to the bottom of a cold sea.")
        compose.onNodeWithText("2019  ·  Documentary  ·  00:00:05  ·  ★ 7.8").assertExists()
        compose.onNodeWithText("Director: Ines Kovar").assertExists()
        compose.onNodeWithText("Cast: Mara Hollis, Ted Brune").assertExists()
        compose.click("Play")
        assertEquals("Ocean Deep", assertStarted("/movie/demo/demo/2001.mp4", 0).getStringExtra("title"))

        // Position 600_000 ms is 10:00, and duration 5_400_000 ms is 1:30:00.
        Library.db.saveProgress(Progress(Progress.movieKey(2001), "movie", 2001, 0, 0, 0, "mp4", "Ocean Deep", "", "", 600_000, 5_400_000, 1))
        // Tells the open detail screen that the stored data changed, so it shows the new resume
        // button.
        Library.changed()
        see("Resume from 10:00")
        compose.click("Resume from 10:00")
        assertStarted("/movie/demo/demo/2001.mp4", 600_000)
        compose.click("Play from start")
        assertStarted("/movie/demo/demo/2001.mp4", 0)

        compose.click("Favorite")
        see("In favorites")
        assertTrue(Library.db.isFavorite(Kind.MOVIE, 2001))
    }

    @Test
    fun seriesDetailListsSeasonsAndEpisodesAndResumesTheEpisodeWhereItStopped() {
        open("Series", "Nature", "Ocean Tales")
        see("The First Tide")
        listOf("Season 1", "Season 2", "The boats go out.", "Nets", "Storm Warning").forEach { compose.onNodeWithText(it).assertExists() }
        // Before anything has been watched, there is no resume button.
        compose.onNodeWithText("Resume", substring = true).assertDoesNotExist()

        compose.click("Season 2")
        see("Lighthouse")
        // Choosing Season 2 hides Season 1's episodes.
        compose.onNodeWithText("Nets").assertDoesNotExist()
        compose.click("Lighthouse")
        val episode = assertStarted("/series/demo/demo/4005.mp4", 0)
        assertEquals("Season 2 · Episode 2 · Lighthouse", episode.getStringExtra("subtitle"))
        // 120_000 ms shows as "Stopped at 2:00" on the episode row.
        closePlayer(episode, 120_000, 2_700_000)
        see("Resume S2 E2")
        compose.onNode(hasText("Lighthouse") and hasText("Stopped at 2:00")).assertExists()
        compose.click("Resume S2 E2")
        assertStarted("/series/demo/demo/4005.mp4", 120_000)

        // Episodes that can't be had (the server is gone) are said to be missing.
        server.stop(0)
        open("Series", "Nature", "Wild North")
        see("The provider sent no episodes for this series.")
    }

    @Test
    fun aPlayerResultSavesProgressContinueWatchingResumesItAndAFinishedOneRemovesIt() {
        open("Movies", "Documentary", "Ocean Deep")
        see("Play")
        compose.click("Play")
        // This saves 600_000 of 5_400_000 ms, which shows as "10:00 of 1:30:00".
        closePlayer(started(), 600_000, 5_400_000)
        see("Resume from 10:00")
        Library.db.progress(Progress.movieKey(2001))!!.let { assertEquals(600_000L to 5_400_000L, it.positionMs to it.durationMs) }

        tap("Home")
        see("Continue watching")
        compose.click("10:00 of 1:30:00")
        // Too early to be worth resuming: the saved position stays.
        closePlayer(assertStarted("/movie/demo/demo/2001.mp4", 600_000), 10_000, 5_400_000)
        assertEquals(600_000L, Library.db.progress(Progress.movieKey(2001))!!.positionMs)

        compose.click("10:00 of 1:30:00")
        // 95% through counts as finished: the progress and the row go.
        closePlayer(started(), 5_200_000, 5_400_000)
        assertNull(Library.db.progress(Progress.movieKey(2001)))
        // The Continue watching heading goes once its only row is removed.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Continue watching")).fetchSemanticsNodes().isEmpty() }
    }
}
