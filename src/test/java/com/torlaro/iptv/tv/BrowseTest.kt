/*
 * Compose UI tests of the TV browse screens under Robolectric, using TvTestBase's sign-in, tap and
 * wait helpers. Screens are reached from the rail, and cards are found by exact text or content
 * description together with a click action. OK is sent either as a D-pad key press, or as separate
 * down and up key events with the main clock advanced between them to make a long press. Results
 * are read from what the screen shows, the player intent the shadow activity records, toasts and
 * the Library database. One test drives PagedList directly with a loader lambda.
 */
package com.torlaro.iptv.tv

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.assertIsFocused
import com.torlaro.iptv.PlayerActivity
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.ui.PagedList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A bounded wait long enough for a screen's first showing on a busy 2-core machine. */
internal const val LONG = 30_000L

/**
 * True once no node carries the text. Matching is by substring by default, so "Sort:" matches a
 * label such as "Sort: Newest".
 */
internal fun TvTestBase.gone(text: String, substring: Boolean = true) =
    compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

/** Jobs 13 Live TV, 14 Movies, 15 Series and 16 Favourites, driven with the D-pad's OK. */
@OptIn(ExperimentalTestApi::class)
class BrowseTest : TvTestBase() {
    /** The focusable card or row named [name] (a channel row by its text, a poster by its artwork), once it is there. */
    private fun target(name: String): SemanticsNodeInteraction {
        // The click action keeps a plain label from matching when a clickable card carries the
        // same name. onNode needs exactly one match, so two clickable nodes with the same name
        // fail the lookup.
        val m = (hasText(name, substring = false) or hasContentDescription(name)) and hasClickAction()
        compose.waitUntil(LONG) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(m)
    }
    private fun ok(name: String) = target(name).run {
        // Key input goes to the focused node, so the target is focused before OK is pressed.
        performSemanticsAction(SemanticsActions.RequestFocus)
        performKeyInput { pressKey(Key.DirectionCenter) }
    }
    /** Holds OK on [name] past the long-press time FocusSurface times, as the remote sends it; [held] runs before the release. */
    private fun holdOk(name: String, held: () -> Unit = {}) {
        target(name).performSemanticsAction(SemanticsActions.RequestFocus)
        // Raw key events go through the activity on the UI thread, so the down and the up can be
        // sent at different clock times.
        fun key(action: Int) = compose.runOnIdle { compose.activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER)) }
        key(KeyEvent.ACTION_DOWN)
        // 1.5 s of virtual clock time passes between down and up, which is what makes the press a
        // hold.
        compose.mainClock.advanceTimeBy(1_500)
        held()
        key(KeyEvent.ACTION_UP)
    }
    // Returns the Text list of the clickable node labelled exactly label. A row with several text
    // parts yields each one, such as ["News", "6"] for a category and its count.
    private fun texts(label: String) =
        compose.onNode(hasText(label, substring = false) and hasClickAction()).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
    /** Whether the titles stand in this reading order (rows, then left to right) on screen. */
    private fun inOrder(vararg titles: String) = titles.map { t ->
        compose.onAllNodes(hasText(t, substring = false)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return false
    }.zipWithNext().all { (a, b) -> if (Math.abs(a.top - b.top) < 20) a.left < b.left else a.top < b.top }
    // Pops the earliest start-for-result the shadow activity recorded that the test has not yet
    // read.
    private fun started(): Intent = shadowOf(compose.activity).nextStartedActivityForResult.intent

    @Test
    fun liveCategoryFiltersTheListAndOkPlaysTheChannelWithItsFallbackAndList() {
        signIn()
        tap("Live TV")
        compose.waitFor("All channels · 20 channels", timeoutMs = LONG)
        // Category rows show the name and then a channel count. Favorites shows no count here.
        assertEquals(listOf("All channels", "20"), texts("All channels"))
        assertEquals(listOf("Favorites"), texts("Favorites"))
        assertEquals(listOf("News", "6"), texts("News"))
        assertEquals(listOf("Adults XXX", "2"), texts("Adults XXX"))

        compose.click("Sports")
        compose.waitFor("Sports · 4 channels", timeoutMs = LONG)
        // The Sports filter drops channels from other categories.
        assertTrue(gone("Ocean News"))
        ok("Pitchside Two")
        val i = started()
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The channel plays as .ts, with the .m3u8 of the same id, 1007, kept as the fallback.
        assertEquals("$address/live/demo/demo/1007.ts", i.getStringExtra("url"))
        assertTrue(i.getBooleanExtra("live", false))
        assertEquals("$address/live/demo/demo/1007.m3u8", i.getStringExtra("fallbackUrl"))
        // The whole filtered category goes along for zapping. Index 1 is where 1007 sits in that
        // list.
        assertArrayEquals(longArrayOf(1006, 1007, 1008, 1009), i.getLongArrayExtra("channelIds"))
        assertEquals(1, i.getIntExtra("channelIndex", -1))
        assertEquals("Channel 11", i.getStringExtra("subtitle"))
    }

    @Test
    fun aPageWhoseLoadFailedIsLoadedOnTheNextRequest() = runBlocking {
        var fail = true
        // Three items, pages of 2. The loader throws once, then returns items equal to their
        // offsets and never past 3: at offset 2 with limit 2 it gives minOf(2, 1) = 1 item, [2].
        val list = PagedList(3, pageSize = 2) { offset, limit -> if (fail) { fail = false; error("busy") } else List(minOf(limit, 3 - offset)) { offset + it } }
        assertTrue(runCatching { list.load(1) }.isFailure)
        // A failed load is not kept as a failure; asking again calls the loader again.
        list.load(1)
        assertEquals(2, list[2])
    }

    @Test
    fun moviesAndSeriesSortByNewestAndOkOpensTheDetail() {
        signIn()
        tap("Movies")
        compose.waitFor("All films · 15 films", timeoutMs = LONG)
        // The default order is newest first.
        compose.waitUntil(LONG) { inOrder("A Week of Mondays", "Copper Sky", "Glass Mountains") }
        compose.click("Sort: A to Z")
        compose.waitUntil(LONG) { inOrder("Copper Sky", "A Week of Mondays", "Lanterns in Fog") }
        // After switching, the sort button offers the other order.
        compose.onNodeWithText("Sort: Newest").assertExists()
        ok("Copper Sky")
        compose.waitFor("Play", substring = false, timeoutMs = LONG)
        // The detail screen has no sort control.
        assertTrue(gone("Sort:"))

        tap("Series")
        compose.waitFor("All series · 6 series", timeoutMs = LONG)
        compose.waitUntil(LONG) { inOrder("Garden Years", "Harbor Lights", "Kitchen Table") }
        compose.click("Sort: A to Z")
        compose.waitUntil(LONG) { inOrder("Kitchen Table", "Wild North", "Garden Years") }
        ok("Wild North")
        compose.waitFor("Season 1", timeoutMs = LONG)
        assertTrue(gone("Sort:"))
    }

    @Test
    fun holdingOkTogglesAFavouriteThatTheFavoritesScreenLists() {
        signIn()
        tap("Favorites")
        compose.waitFor("No favorites yet", timeoutMs = LONG)
        tap("Live TV")
        compose.waitFor("All channels ·", timeoutMs = LONG)
        holdOk("Ocean News")
        assertEquals("Added “Ocean News” to favorites", ShadowToast.getTextOfLatestToast())
        // A completed hold is not also a press: nothing plays.
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
        // The favourite mark is a Favorite content description on the channel's row.
        compose.waitUntil(LONG) { compose.onAllNodes(hasText("Ocean News") and hasContentDescription("Favorite")).fetchSemanticsNodes().isNotEmpty() }
        // The list reloads with the mark, and the row keeps focus.
        target("Ocean News").assertIsFocused()
        compose.click("Favorites")
        compose.waitFor("Favorites · 1 channels", timeoutMs = LONG)
        // A single channel has nothing to zap to, so no list goes with it.
        ok("Ocean News")
        assertFalse(started().hasExtra("channelIds"))

        tap("Movies")
        compose.waitFor("All films ·", timeoutMs = LONG)
        // A long-click semantics action toggles the favourite too, as its toast shows.
        target("Ocean Deep").performSemanticsAction(SemanticsActions.OnLongClick)
        assertEquals("Added “Ocean Deep” to favorites", ShadowToast.getTextOfLatestToast())
        tap("Series")
        compose.waitFor("All series ·", timeoutMs = LONG)
        holdOk("Ocean Tales")
        assertEquals("Added “Ocean Tales” to favorites", ShadowToast.getTextOfLatestToast())

        tap("Favorites")
        compose.waitFor("Ocean Deep", timeoutMs = LONG)
        // The Favorites screen groups its items under section headings.
        for (t in listOf("Channels", "Ocean News", "Films")) compose.onNodeWithText(t).assertExists()
        // The list reloads without the film while OK is still held; the release clicks nothing.
        holdOk("Ocean Deep") { compose.waitUntil(LONG) { gone("Ocean Deep") && gone("Films") } }
        assertEquals("Removed “Ocean Deep” from favorites", ShadowToast.getTextOfLatestToast())
        compose.waitForIdle()
        compose.onNodeWithText("Ocean News").assertExists()
        assertTrue(gone("Type at least two letters"))
        // Only the film went: the series stays a favourite.
        assertEquals(setOf(3001L), Library.db.favoriteIds(Kind.SERIES))
    }
}
