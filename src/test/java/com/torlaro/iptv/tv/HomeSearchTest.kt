/*
 * Drives TvActivity under Robolectric through the Home rows, the search box, and the side rail
 * with Back. The home test writes progress and a favourite straight into Library.db and calls
 * Library.changed() on the UI thread before waiting for the rows. It then clears them the same way
 * to reach the empty notice. The search test turns off the test clock's automatic advance to catch
 * the moment between typing and results.
 */
package com.torlaro.iptv.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Progress
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 11 Home, 12 Search and 22 Navigation. */
class HomeSearchTest : TvTestBase() {
    /** Scrolls the screen's list to the row with [key], as D-pad down would. */
    private fun scrollTo(key: String) = compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey(key)

    @Test
    fun homeRowsFillFromTheLibraryAndAnEmptyOneSaysSo() {
        signIn()
        // Position 60_000 and duration 300_000 must read as 1:00 of 5:00 below: 60 000 ms is one
        // minute and 300 000 ms is five.
        Library.db.saveProgress(Progress(Progress.movieKey(2001), "movie", 2001, 0, 0, 0, "mp4", "Ocean Deep", "", "", 60_000, 300_000, 1))
        Library.db.toggleFavorite(Kind.LIVE, 1001)
        // runOnIdle calls Library.changed() on the UI thread once Compose is idle. The waits that
        // follow look for rows built from the writes above.
        compose.runOnIdle { Library.changed() }
        compose.waitFor("Continue watching", timeoutMs = LONG)
        // The expiry in seconds is multiplied by 1000 to give Date's milliseconds. It is formatted
        // in the default locale's date style so the expected label follows the test machine's
        // locale.
        val until = DateFormat.getDateInstance().format(Date(4_070_908_800L * 1000))
        // onNodeWithText matches the whole text, so the label must be exact, down to the two
        // spaces around the dot.
        compose.onNodeWithText("Test  ·  Account active until $until").assertExists()
        compose.onNodeWithText("Ocean Deep").assertExists()
        compose.onNodeWithText("1:00 of 5:00").assertExists()
        compose.onNodeWithText("Favorite channels").assertExists()
        compose.onNodeWithText("Ocean News").assertExists()
        // New films and series come newest first: the oldest of the first screenful is not there yet.
        scrollTo("r:New films")
        compose.onNodeWithText("Copper Sky").assertExists()
        assertTrue(gone("Glass Mountains"))
        // Row keys are r: followed by the row's title; with the catalogue loaded, the empty notice
        // must not appear even at the New series row.
        scrollTo("r:New series")
        compose.onNodeWithText("Kitchen Table").assertExists()
        assertTrue(gone("Your home screen is empty"))

        Library.db.clearCatalogue()
        Library.db.removeProgress(Progress.movieKey(2001))
        compose.runOnIdle { Library.changed() }
        compose.waitFor("Your home screen is empty", timeoutMs = LONG)
        // The favourite set at the start is never undone, yet its row must go once the catalogue
        // is emptied.
        assertTrue(listOf("New films", "Continue watching", "Favorite channels").all { gone(it, substring = false) })
    }

    @Test
    fun searchWaitsForTwoLettersAndAPauseThenFindsEachKind() {
        signIn()
        tap("Search")
        compose.waitFor("Channels, films and series", timeoutMs = LONG)
        val field = compose.onNode(hasSetTextAction())
        // After a single letter and a full second, neither the searching notice nor the no-match
        // text has appeared.
        field.performTextReplacement("o")
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(gone("Searching") && gone("Nothing matches"))

        // With auto-advance off, the clock moves only through advanceTimeBy, so the screen 150 ms
        // after typing can be checked.
        compose.mainClock.autoAdvance = false
        // performTextReplacement replaces the whole field, so the query is now cean, four letters
        // that still occur inside Ocean.
        field.performTextReplacement("cean")
        // At 150 ms the searching notice is up, but no result has arrived yet.
        compose.mainClock.advanceTimeBy(150)
        compose.onNodeWithText("Searching…").assertExists()
        assertTrue(gone("Ocean Deep"))
        // Turning auto-advance back on lets the pause pass and the search run while waitFor polls.
        compose.mainClock.autoAdvance = true
        compose.waitFor("Ocean Deep", timeoutMs = LONG)
        for (t in listOf("Channels", "Ocean News", "Films")) compose.onNodeWithText(t).assertExists()
        // Ocean Tales sits in the Series row further down, so the list is scrolled to it; Harbor
        // does not match and must be absent.
        scrollTo("r:Series")
        compose.onNodeWithText("Ocean Tales").assertExists()
        assertTrue(gone("Harbor"))

        // A query with no match replaces the earlier results with the quoted notice, leaving no
        // Ocean title.
        field.performTextReplacement("zzq")
        compose.waitFor("Nothing matches “zzq”", timeoutMs = LONG)
        assertTrue(gone("Ocean"))
    }

    @Test
    fun railReachesEverySectionAndBackClosesDetailThenGoesHomeThenFinishes() {
        signIn()
        // Each pair is a rail entry's description and a text its screen shows once opened.
        for ((section, shows) in listOf(
            "Search" to "Channels, films and series", "Live TV" to "All channels ·", "Movies" to "All films ·",
            "Series" to "All series ·", "Favorites" to "No favorites yet", "Settings" to "Sign out", "Home" to "Welcome back",
        )) {
            tap(section)
            compose.waitFor(shows, timeoutMs = LONG)
        }

        tap("Movies")
        compose.waitFor("All films ·", timeoutMs = LONG)
        // The poster is found by its description plus a click action and clicked through
        // semantics; an exact Play then shows the detail is open.
        compose.onNode(hasContentDescription("Copper Sky") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("Play", substring = false, timeoutMs = LONG)
        // Another section drops the open detail, so Back then goes home rather than to it.
        tap("Series")
        compose.waitFor("All series ·", timeoutMs = LONG)
        // This Back goes through the activity's OnBackPressedDispatcher; the later steps send real
        // Back key events instead.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("Welcome back", timeoutMs = LONG)

        tap("Movies")
        compose.waitFor("All films ·", timeoutMs = LONG)
        compose.onNode(hasContentDescription("Copper Sky") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("Play", substring = false, timeoutMs = LONG)
        // Sends a key down and a key up, as a remote's Back button does, both dispatched on the UI
        // thread.
        fun back() = compose.runOnIdle {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        back()
        // The first Back closes the detail and returns to the film list with its sort label.
        compose.waitFor("Sort: A to Z", timeoutMs = LONG)
        assertTrue(gone("Play"))
        back()
        compose.waitFor("Welcome back", timeoutMs = LONG)
        // The second Back moves from Movies to Home without finishing; the third, from Home,
        // finishes the activity.
        assertFalse(compose.activity.isFinishing)
        back()
        compose.runOnIdle { assertTrue(compose.activity.isFinishing) }
    }
}
