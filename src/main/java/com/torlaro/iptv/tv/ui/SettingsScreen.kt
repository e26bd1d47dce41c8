/*
 * Builds the TV settings screen as one scrolling list of rows that read their values from Library
 * and TvUpdates on each composition. Rows with an action are wrapped in a focusable surface, and
 * rows without one are plain text. Three pieces of remembered state drive overlays drawn after the
 * list: confirmSignOut opens a confirmation dialog, and pinStep with newPin runs the parental PIN
 * flows through PinDialog. Sign-out, PIN changes and lock toggles all go straight to Library.
 * Refresh and update checks run in the screen's coroutine scope.
 */
package com.torlaro.iptv.tv.ui

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.torlaro.iptv.tv.TvUpdates
import com.torlaro.iptv.tv.UiChooser
import com.torlaro.iptv.tv.data.Library
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** One row: label on the left, optional value on the right, focusable if it has an action. */
@Composable
private fun SettingRow(title: String, value: String? = null, detail: String? = null, onClick: (() -> Unit)? = null) {
    // The row layout is built once as a lambda so that the focusable branch and the plain branch
    // below lay out exactly the same content.
    val content = @Composable {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1 lets the title column take all remaining width, which pushes the
            // value text to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                if (detail != null) Text(detail, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            }
            // The value uses the primary colour only when the row has an action, so the colour
            // shows which rows respond to OK.
            if (value != null) {
                Spacer(Modifier.width(16.dp))
                Text(
                    value,
                    color = if (onClick != null) Palette.primary else Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    // FocusSurface is used only when onClick is given, so informational rows such as "This TV" sit
    // in a plain Column.
    if (onClick != null) {
        FocusSurface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            idleColor = Palette.surface,
            scale = 1.01f,
        ) {
            content()
        }
    } else {
        Column(Modifier.fillMaxWidth()) { content() }
    }
}

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Library.account is read once per composition, and a null account leaves out the whole
    // playlist section.
    val account = Library.account
    // Reading `version` re-runs the composition whenever the library changes.
    @Suppress("UNUSED_EXPRESSION") Library.version
    // These states are kept with remember, so they survive recomposition but reset when the screen
    // leaves composition.
    var confirmSignOut by remember { mutableStateOf(false) }
    // PIN flows are small state machines: verify the current PIN, pick a new one, confirm it.
    var pinStep by remember { mutableStateOf(PinStep.NONE) }
    // Holds the first PIN entry while the flow moves from NEW to CONFIRM.
    var newPin by remember { mutableStateOf("") }
    // The formatter is remembered so that it is not rebuilt on every recomposition; it uses a
    // medium date style and a short time style.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 28.dp, end = 60.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { Text("Settings", color = Palette.ink, style = MaterialTheme.typography.headlineMedium) }
        item { Text("Playlist", color = Palette.muted, style = MaterialTheme.typography.labelLarge) }
        if (account != null) {
            item { SettingRow("Name", account.name) }
            item { SettingRow("Server", account.server) }
            item {
                // For example, status "active" with maxConnections 2 gives "Active · 2
                // connections". If both are null, the joined string is empty, and ifBlank shows
                // "—" instead.
                val status = account.status?.replaceFirstChar { it.uppercase() }
                val connections = account.maxConnections?.let { if (it == 1) "1 connection" else "$it connections" }
                SettingRow("Account", listOfNotNull(status, connections).joinToString(" · ").ifBlank { "—" })
            }
            item {
                // expiresAt is multiplied by 1000, so it holds seconds, while Date takes
                // milliseconds. A null value falls through to "No expiry date".
                val expiry = account.expiresAt?.let { DateFormat.getDateInstance().format(Date(it * 1000)) }
                    ?: "No expiry date"
                SettingRow("Expires", expiry)
            }
            item {
                // While Library.refreshing is non-null, its text replaces "Update now". The row
                // stays clickable either way.
                val busy = Library.refreshing
                SettingRow(
                    title = "Update playlist",
                    value = busy ?: "Update now",
                    detail = "Last updated ${dateFormat.format(Date(account.lastRefreshed))}. " +
                        "It also updates by itself once a day.",
                    onClick = { scope.launch { refreshLibrary(context) } },
                )
            }
            // Signing out asks first.
            item {
                // Tapping only opens the confirmation dialog. Library.signOut runs from that
                // dialog's button.
                SettingRow(
                    title = "Change playlist",
                    value = "Sign out",
                    detail = "Removes this playlist, its favorites and where you stopped from this TV.",
                    onClick = { confirmSignOut = true },
                )
            }
        }
        item { Text("Parental control", color = Palette.muted, style = MaterialTheme.typography.labelLarge) }
        // Parental PIN.
        if (!Library.hasPin) {
            item {
                SettingRow(
                    title = "Parental PIN",
                    value = "Set a PIN",
                    detail = "With a PIN, adult categories and any category you lock need it to open.",
                    onClick = { pinStep = PinStep.NEW },
                )
            }
        } else {
            // Changing starts at CHECK_FOR_CHANGE, so the current PIN must pass before NEW is
            // reached.
            item { SettingRow("Parental PIN", value = "Change", onClick = { pinStep = PinStep.CHECK_FOR_CHANGE }) }
            item {
                SettingRow(
                    title = "Remove the PIN",
                    value = "Remove",
                    detail = "Turns every lock off.",
                    onClick = { pinStep = PinStep.CHECK_FOR_REMOVE },
                )
            }
            // Each tap flips the stored Library flag. The On/Off label is read back from the same
            // property.
            item {
                SettingRow(
                    title = "Lock adult categories",
                    value = if (Library.lockAdult) "On" else "Off",
                    detail = "Categories named adult, XXX, 18+ and similar.",
                    onClick = {
                        Library.lockAdult = !Library.lockAdult
                    }
                )
            }
            item {
                SettingRow(
                    title = "Hide locked categories",
                    value = if (Library.hideLocked) "On" else "Off",
                    detail = "Leave them out of the lists instead of showing a lock.",
                    onClick = {
                        Library.hideLocked = !Library.hideLocked
                    }
                )
            }
            // This row has no onClick, so it only explains how locking is done elsewhere.
            item {
                SettingRow(
                    title = "Lock any category",
                    detail = "Hold OK on a category in Live TV, Movies or Series to lock or unlock it."
                )
            }
            // Shown only while Library.unlocked is true. Unlike the toggles above, this action
            // also calls Library.changed() after clearing the flag.
            if (Library.unlocked) {
                item {
                    SettingRow(
                        title = "Locks are open until the app closes",
                        value = "Lock again",
                        onClick = {
                            Library.unlocked = false
                            Library.changed()
                        }
                    )
                }
            }
        }
        item { Text("About", color = Palette.muted, style = MaterialTheme.typography.labelLarge) }
        // The app's own update check; without an updater only the version is shown.
        if (!TvUpdates.enabled) {
            // Without an updater, the version row has no action.
            item { SettingRow("Version ${TvUpdates.currentVersionName(context)}") }
        } else {
            item {
                // Any state not matched below falls to "Check for updates". A Failed state also
                // shows its message as the detail line.
                val state = TvUpdates.state
                SettingRow(
                    title = "Version ${TvUpdates.currentVersionName(context)}",
                    value = when (state) {
                        TvUpdates.State.Checking -> "Checking…"
                        TvUpdates.State.UpToDate -> "Up to date"
                        is TvUpdates.State.Available -> "Version ${state.release.version} available"
                        is TvUpdates.State.Downloading -> "Downloading ${state.percent}%"
                        is TvUpdates.State.Failed -> "Check again"
                        else -> "Check for updates"
                    },
                    detail = (state as? TvUpdates.State.Failed)?.message,
                    onClick = {
                        // Re-asking after a dismissal should actually ask again.
                        TvUpdates.dismissed = null
                        scope.launch { checkUpdates(context) }
                    },
                )
            }
        }
        // The TV's Android and web engine versions, for support.
        item {
            // This row is informational only. A null from webViewVersion is shown as "none".
            SettingRow(
                title = "This TV",
                value = "Android ${Build.VERSION.RELEASE} · " +
                    "Web engine ${UiChooser.webViewVersion(context) ?: "none"}",
                detail = "For support: the TV's model is ${Build.MANUFACTURER} " +
                    Build.MODEL + ".",
            )
        }
    }

    // The dialog stays up while confirmSignOut is true. Both buttons clear the flag, and Sign out
    // clears it before calling Library.signOut.
    if (confirmSignOut) {
        TvDialog(onDismiss = { confirmSignOut = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Sign out of this playlist?",
                    color = Palette.ink,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Its channels, films, favorites and where you stopped are removed from this TV. " +
                        "You can add it again with the same login.",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PrimaryButton("Sign out", onClick = {
                        confirmSignOut = false
                        Library.signOut()
                    })
                    SecondaryButton("Cancel", onClick = { confirmSignOut = false })
                }
            }
        }
    }

    // The flows run as follows. Change goes CHECK_FOR_CHANGE → NEW → CONFIRM → NONE. Remove goes
    // CHECK_FOR_REMOVE → NONE. Set goes NEW → CONFIRM → NONE. Dismissing any dialog returns to
    // NONE.
    when (pinStep) {
        PinStep.NONE -> Unit
        // Both check steps share one dialog, and pinStep is read inside onSubmit to choose the
        // branch. A wrong PIN leaves pinStep unchanged and hands false back to PinDialog.
        PinStep.CHECK_FOR_CHANGE, PinStep.CHECK_FOR_REMOVE -> PinDialog(
            title = "Enter the current PIN",
            explanation = "To change the parental control, enter the PIN first.",
            onDismiss = { pinStep = PinStep.NONE },
            onSubmit = { entered ->
                val correct = Library.checkPin(entered)
                if (correct) {
                    if (pinStep == PinStep.CHECK_FOR_REMOVE) {
                        // setPin(null) removes the PIN, and unlocked is cleared so that no earlier
                        // unlock carries over.
                        Library.setPin(null)
                        Library.unlocked = false
                        pinStep = PinStep.NONE
                        Toast.makeText(context, "The parental PIN is removed.", Toast.LENGTH_SHORT).show()
                    } else {
                        pinStep = PinStep.NEW
                    }
                }
                correct
            },
        )
        // The entry is taken as given and kept in newPin. Returning true moves the flow on to
        // CONFIRM.
        PinStep.NEW -> PinDialog(
            title = "Choose a PIN",
            explanation = "4 to 8 digits. You'll need it to open locked categories.",
            onDismiss = { pinStep = PinStep.NONE },
            onSubmit = { chosen ->
                newPin = chosen
                pinStep = PinStep.CONFIRM
                true
            },
        )
        // A mismatch returns false and keeps both CONFIRM and newPin, so a retry is compared with
        // the same first entry. For example, choosing "1234" and then typing "1243" stays on this
        // step.
        PinStep.CONFIRM -> PinDialog(
            title = "Enter the PIN again",
            explanation = "To make sure it's the one you meant.",
            onDismiss = { pinStep = PinStep.NONE },
            onSubmit = { confirmed ->
                val matches = confirmed == newPin
                if (matches) {
                    // unlocked is cleared after the new PIN is stored, so categories opened
                    // earlier in this session are closed again.
                    Library.setPin(confirmed)
                    Library.unlocked = false
                    pinStep = PinStep.NONE
                    Toast.makeText(
                        context,
                        "The parental PIN is set. Adult categories are locked.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                matches
            },
        )
    }
}
