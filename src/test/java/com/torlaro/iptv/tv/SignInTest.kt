/*
 * Walks the add-playlist form through each refusal, then a good login. The form is filled by
 * position among the set-text fields, and errors are waited for by substring. The last sign-in
 * must reach Home with the demo account stored in Library.
 */
package com.torlaro.iptv.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import com.torlaro.iptv.tv.data.Library
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 10: sign in to the Xtream server, load the catalogue and land on Home. */
class SignInTest : TvTestBase() {
    private fun signIn(server: String, password: String) {
        // The first text field is left as it is; the server, username and password go into the
        // second to fourth.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement(server)
        fields[2].performTextReplacement("demo")
        fields[3].performTextReplacement(password)
        compose.click("Add playlist")
    }

    @Test
    fun blankServerAndFailuresAreShownThenAGoodLoginLoadsTheCatalogue() {
        compose.click("Add playlist")
        compose.onNodeWithText("Enter the server address from your provider.").assertExists()

        signIn(address, "wrong")
        compose.waitFor("The username or password is wrong")

        // Starts a throwaway local server on a free port that answers every path with an empty
        // HTML page, which sign-in must refuse; finally stops it even if the wait fails.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html></html>".toByteArray()) } }
            start()
        }
        try {
            signIn("http://127.0.0.1:${page.address.port}", "demo")
            compose.waitFor("doesn't look like an Xtream Codes server")
        } finally {
            page.stop(0)
        }
        signIn("http://127.0.0.1:1", "demo")
        compose.waitFor("couldn't be reached")
        assertNull(Library.account)

        signIn(address, "demo")
        // The longer wait leaves room for the catalogue to load before Home appears.
        compose.waitFor("Welcome back", timeoutMs = 20_000)
        assertEquals("demo", Library.account!!.username)
        compose.waitFor("New films")
    }
}
