/*
 * Checks the parental PIN, per-category locks and the Settings actions against the local Xtream
 * server, starting already signed in. Each test moves with the rail (tap) and the Settings list
 * (setting), enters PINs through the dialog's text field, and reads outcomes from Library's state,
 * its database and the latest toast. The AnyThreadToast shadow lets a toast raised off the main
 * thread be created and recorded, so ShadowToast can report it. The update test stops the server
 * midway to produce the failure message.
 */
package com.torlaro.iptv.tv

import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Shelf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Toasts from any thread. Under the Compose test rule a click's coroutine resumes on the IO thread
 * that finished its work (on a TV, on the main thread), and Toast wants a Looper there.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * Robolectric runs this in place of Toast's own getLooper. It uses the given Looper, else the
     * calling thread's, else the main one, where Toast would throw on a thread that never prepared
     * a Looper.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}

/** Jobs 20 parental control and 21 settings, against the Xtream stand-in. */
@Config(shadows = [AnyThreadToast::class])
class ParentalSettingsTest : SignedInTvBase() {
    /** Types [pin] into the open PIN dialog and presses its OK. */
    private fun pin(pin: String) {
        // Replacing the whole text means a retry after a wrong PIN needs no clearing first.
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        compose.click("OK")
    }

    /** Scrolls Settings to the row with [text] and clicks it. */
    private fun setting(text: String) {
        // Scrolling first brings the row into the composed tree, so the click's exact-text lookup
        // can find it further down the list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.click(text)
    }

    /** Holds OK on the category [name]. */
    private fun hold(name: String) = compose.onNodeWithText(name).performSemanticsAction(SemanticsActions.OnLongClick)

    /**
     * Matches a node carrying both the name and the Locked description; in the default merged
     * tree, a row's text and its lock mark count as one node.
     */
    private fun locked(name: String) = hasText(name) and hasContentDescription("Locked")
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Waits up to 30 s until no node has exactly this text, and fails by timing out otherwise.
     */
    private fun gone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun aPinSetWithConfirmationLocksTheAdultCategoryUntilEnteredAndLockAgainClosesIt() {
        tap("Settings")
        setting("Set a PIN")
        // Two digits is below the 4 to 8 range, so the dialog stays open with the length notice.
        pin("12")
        compose.onNodeWithText("The PIN is 4 to 8 digits.").assertExists()
        pin("1234")
        see("Enter the PIN again")
        pin("4321")
        compose.onNodeWithText("That PIN didn't match. Try again.").assertExists()
        // A second entry that differs sets nothing: hasPin stays false until 1234 is entered
        // again.
        assertFalse(Library.hasPin)
        pin("1234")
        assertEquals("The parental PIN is set. Adult categories are locked.", toast())
        assertTrue(Library.checkPin("1234"))
        compose.onNode(hasText("Parental PIN") and hasText("Change")).assertExists()

        tap("Live TV")
        see("Adults XXX", substring = false)
        compose.onNode(locked("Adults XXX")).assertExists()
        compose.click("Adults XXX")
        see("“Adults XXX” is locked")
        pin("0000")
        compose.onNodeWithText("That PIN didn't match. Try again.").assertExists()
        pin("1234")
        // Once unlocked, the adult category lists its 2 channels, Velvet Room among them.
        see("Adults XXX · 2 channels")
        see("Velvet Room")

        tap("Settings")
        // Lock again clears the session unlock, so the category counts 0 channels and asks for the
        // PIN once more.
        setting("Lock again")
        assertFalse(Library.unlocked)
        tap("Live TV")
        see("Adults XXX · 0 channels")
        see("Adults XXX", substring = false)
        compose.click("Adults XXX")
        see("“Adults XXX” is locked")
    }

    @Test
    fun holdingOkLocksAndUnlocksACategoryAndTheAdultLockAndHideLockedRowsApply() {
        tap("Live TV")
        see("News", substring = false)
        // Without a PIN, a hold only points to Settings; the PIN is then set directly through
        // Library rather than through the dialog.
        hold("News")
        assertEquals("Set a parental PIN in Settings first.", toast())
        Library.setPin("1234")
        hold("News")
        assertEquals("“News” is locked.", toast())
        compose.waitUntil(30_000) { compose.onAllNodes(locked("News")).fetchSemanticsNodes().isNotEmpty() }
        // The adult category's lock belongs to the Settings switch, so holding it only points
        // there.
        hold("Adults XXX")
        assertEquals("Adult categories are locked from Settings.", toast())
        // Holding a locked category asks for the PIN to unlock it; afterwards the database holds
        // no locked live category.
        hold("News")
        see("Unlock “News”")
        pin("1234")
        assertTrue(Library.db.lockedCategoryIds(Kind.LIVE).isEmpty())

        tap("Settings")
        // Turning the adult lock off lets the category open without a PIN.
        setting("Lock adult categories")
        compose.onNode(hasText("Lock adult categories") and hasText("Off")).assertExists()
        tap("Live TV")
        see("Adults XXX", substring = false)
        compose.onNode(locked("Adults XXX")).assertDoesNotExist()
        compose.click("Adults XXX")
        see("Adults XXX · 2 channels")

        tap("Settings")
        setting("Lock adult categories")
        // With the adult lock back on and locked categories hidden, All channels counts 18: the 20
        // the update reports below, less the 2 in Adults XXX.
        setting("Hide locked categories")
        compose.onNode(hasText("Hide locked categories") and hasText("On")).assertExists()
        tap("Live TV")
        compose.click("All channels")
        see("All channels · 18 channels")
        see("Music", substring = false)
        compose.onNodeWithText("Adults XXX").assertDoesNotExist()
    }

    @Test
    fun settingsUpdateNowReportsTheCountsAndSignOutAfterConfirmingReturnsToSignIn() {
        tap("Settings")
        see("Active · 1 connection")
        setting("Update now")
        until { toast() == "Updated: 20 channels, 15 films, 6 series" }
        // Leaving Settings cancels the update it started; the next one still runs.
        setting("Update now")
        tap("Home")
        tap("Settings")
        see("Update now")
        // With the server stopped, the third update can't connect and reports the failure.
        server.stop(0)
        setting("Update now")
        until { toast()?.startsWith("The update failed. The server couldn't be reached.") == true }

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Version ", substring = true))
        compose.onNodeWithText("Check for updates").assertDoesNotExist()
        compose.onNodeWithText("Update available").assertDoesNotExist()
        // A failed download's notice closes with Later.
        TvUpdates.state = TvUpdates.State.Failed("The download stopped.", TvUpdates.Release("9", Long.MAX_VALUE, "https://u/a.apk", "0".repeat(64), 1))
        see("The download stopped.")
        compose.click("Later")
        gone("Update available")
        TvUpdates.state = TvUpdates.State.Idle

        setting("Sign out")
        // Cancel keeps the account; only the dialog's confirming button signs out.
        compose.click("Cancel")
        gone("Sign out of this playlist?")
        assertNotNull(Library.account)
        setting("Sign out")
        // The Settings row and the dialog's button share the text Sign out, so the button is
        // picked by its dialog ancestor.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        see("Add playlist")
        assertNull(Library.account)
        // Signing out also empties the catalogue: no live channel is left on the All shelf.
        assertEquals(0, Library.db.count(Kind.LIVE, Shelf.All, emptySet()))
    }
}
