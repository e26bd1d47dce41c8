/*
 * Shows a two-column TV sign-in screen: brand text on the left and, on the right, either a
 * four-field form or a loading panel, depending on whether a sign-in is running. Submitting checks
 * the fields, then launches Library.addPlaylist in the screen's coroutine scope. Its progress
 * callback writes the step label and count that LoadingPanel shows. The phase state is the busy
 * flag: it is set before the launch and cleared in finally, so the form comes back after every
 * outcome. Each failure stores a message and raises a counter, and an effect keyed on that counter
 * moves focus.
 */
package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.torlaro.iptv.R
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Xtream
import com.torlaro.iptv.tv.data.XtreamLoginException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Xtream Codes sign-in. */
@Composable
fun LoginScreen() {
    var name by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts false, so the password is visible until the user presses the toggle button.
    var hidePassword by remember { mutableStateOf(false) }
    // Null means idle. Any other value is the label of the current sign-in step and swaps the form
    // for LoadingPanel.
    var phase by remember { mutableStateOf<String?>(null) }
    // Number of items reported so far by the progress callback. It is reset to 0 at the start of
    // each attempt.
    var count by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val firstField = remember { FocusRequester() }
    // After a failed sign-in, focus moves to the Add playlist button.
    val signInButton = remember { FocusRequester() }
    // Only ever increases. Because it is the key of the effect below, each new failure restarts
    // that effect, even when the message matches the last one.
    var failures by remember { mutableIntStateOf(0) }

    // Runs once, on first composition, so the remote can start typing in the name field.
    // runCatching keeps a focus request that cannot be met from throwing.
    LaunchedEffect(Unit) { runCatching { firstField.requestFocus() } }
    LaunchedEffect(failures) {
        if (failures > 0) {
            // Clearing phase in finally brings the form back, and the button does not exist until
            // then. The short wait gives the form time to be composed before the button is asked
            // for focus.
            delay(80)
            runCatching { signInButton.requestFocus() }
        }
    }

    fun submit() {
        // Only the first blank required field is reported, in the order server, username,
        // password. The name is optional and is never checked.
        error = when {
            server.isBlank() -> "Enter the server address from your provider."
            username.isBlank() -> "Enter your username."
            password.isBlank() -> "Enter your password."
            else -> null
        }
        // Stops a second attempt while one is running. Pressing Done on the password field while
        // the loading panel shows does nothing.
        if (error != null || phase != null) return
        // Set before the launch so the busy check above holds at once, before the coroutine has
        // started.
        phase = "Signing in"
        count = 0
        scope.launch {
            try {
                Library.addPlaylist(
                    name = name,
                    server = server,
                    username = username,
                    password = password,
                    progress = Xtream.Progress { at, n ->
                        phase = at
                        count = n
                    },
                )
            } catch (t: XtreamLoginException) {
                // A login rejection shows the exception's own message unchanged.
                error = t.message
                failures++
            } catch (t: Exception) {
                // Any other failure gets a prefix. If the exception has no message, a hint about
                // the connection takes its place.
                error = "The playlist couldn't be loaded. " +
                    (t.message ?: "Check the internet connection and try again.")
                failures++
            } finally {
                // Runs on success too. The code here only clears the busy state and does not clear
                // the fields.
                phase = null
            }
        }
    }

    Row(
        Modifier.fillMaxSize().background(Palette.ground)
            .padding(horizontal = 56.dp, vertical = 32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Wordmark and framing
        Column(
            Modifier.weight(0.9f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.brand_mark),
                contentDescription = "Omni Vision",
                modifier = Modifier.width(140.dp),
            )
            Spacer(Modifier.height(28.dp))
            Text(
                "Add your playlist",
                color = Palette.ink,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Enter the Xtream Codes login from your provider. The playlist is " +
                    "saved on this TV, so it opens quickly next time.",
                color = Palette.muted,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.width(380.dp),
            )
        }

        Spacer(Modifier.width(40.dp))

        // The form
        Box(
            Modifier.weight(1f).fillMaxHeight()
                .clip(RoundedCornerShape(18.dp))
                .background(Palette.surface).padding(28.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied into a local value so it can be smart-cast to a non-null String. A delegated
            // var cannot be smart-cast.
            val current = phase
            if (current != null) {
                LoadingPanel(current, count)
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    TvTextField(
                        "Playlist name", name, { name = it },
                        modifier = Modifier.focusRequester(firstField),
                        supporting = "Optional", placeholder = "My playlist",
                        onNext = { focus.moveFocus(FocusDirection.Down) },
                    )
                    TvTextField(
                        "Server URL", server,
                        { server = it.trim() },
                        placeholder = "http://line.example.com:8080",
                        keyboard = KeyboardType.Uri,
                        onNext = { focus.moveFocus(FocusDirection.Down) },
                    )
                    TvTextField(
                        "Username", username, { username = it },
                        onNext = { focus.moveFocus(FocusDirection.Down) },
                    )
                    TvTextField(
                        "Password", password, { password = it },
                        keyboard = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                        onNext = { submit() },
                        hidden = hidePassword,
                    )

                    // Shows the latest validation or sign-in error above the buttons. The next
                    // submit replaces it or clears it.
                    error?.let {
                        Text(it, color = Palette.negative, style = MaterialTheme.typography.bodyMedium)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        PrimaryButton(
                            "Add playlist", onClick = ::submit,
                            modifier = Modifier.focusRequester(signInButton),
                            icon = Icons.Filled.Check,
                        )
                        SecondaryButton(
                            if (hidePassword) "Show password" else "Hide password",
                            onClick = { hidePassword = !hidePassword },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the form while a sign-in runs. It shows the step label above either a running
 * count or a hint.
 */
@Composable
private fun LoadingPanel(phase: String, count: Int) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(phase, color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // "%,d" adds grouping separators for the default locale, so 12345 becomes "12,345 so far".
        // A count of 0 shows the hint instead.
        Text(
            if (count > 0) "${"%,d".format(count)} so far"
            else "This can take a minute for a large playlist.",
            color = Palette.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        IndeterminateBar(
            Modifier.width(260.dp),
        )
    }
}
