/*
 * Draws the TV app's frame: a navigation rail layered over a content area, which shows either the
 * top detail overlay from the navigator or the screen for the current section. It also shows a
 * catalogue-refresh note and an update prompt. On entering composition it starts the library's
 * daily refresh when one is due, and an update check after an eight-second delay. The rail
 * switches between its collapsed and expanded widths as focus enters or leaves it. UpdateDialog
 * picks its content from TvUpdates.state and writes TvUpdates.dismissed when closed. PageHeader is
 * heading chrome that the screens share.
 */
package com.torlaro.iptv.tv.ui

import android.widget.Toast
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.torlaro.iptv.R
import com.torlaro.iptv.tv.TvUpdates
import com.torlaro.iptv.tv.data.Library
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── collapsible left rail ────────────────────────────────────────────────────
//
// Expands to icon+label while any of its items has focus. Collapsed, it is
// 72dp wide and the content is padded by that width.

@Composable
fun MainShell() {
    // The navigator's details list and section drive both the content choice below and which rail
    // item is marked selected.
    val nav = LocalNavigator.current
    val context = LocalContext.current

    // Refresh the library when the daily refresh is due.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs when MainShell enters composition, not on each recomposition,
        // so the refresh starts only if Library reports it is due at that moment.
        if (Library.needsDailyRefresh) Library.refresh()
    }

    // Check for a new build in the background once the shell is up, unless
    // updates are disabled.
    LaunchedEffect(Unit) {
        if (!TvUpdates.enabled) return@LaunchedEffect
        // If the shell leaves composition within these 8 seconds, the effect's coroutine is
        // cancelled and the check never runs.
        delay(8_000)
        TvUpdates.check(context, false)
    }

    Box(Modifier.fillMaxSize().background(Palette.ground)) {
        // Content first so the rail draws over it.
        // Padded by the fixed collapsed width, not the animated one. Expanding the rail overlays
        // the content instead of reflowing it on every animation frame.
        Box(Modifier.fillMaxSize().padding(start = RailCollapsed)) {
            // details acts as a stack and only its last entry is shown. With [MovieDetail A,
            // SeriesDetail B], B is drawn. An empty list gives null and falls through to the
            // section screen.
            when (val overlay = nav.details.lastOrNull()) {
                is Detail.MovieDetail -> MovieDetailScreen(overlay.movie)
                is Detail.SeriesDetail -> SeriesDetailScreen(overlay.series)
                // Every Section value needs a branch here.
                null -> when (nav.section) {
                    Section.HOME -> HomeScreen()
                    Section.SEARCH -> SearchScreen()
                    Section.LIVE -> LiveScreen()
                    Section.MOVIES -> MoviesScreen()
                    Section.SERIES -> SeriesScreen()
                    Section.FAVORITES -> FavoritesScreen()
                    Section.SETTINGS -> SettingsScreen()
                }
            }
            // Shows a note while a catalogue refresh is running.
            RefreshNote(Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 20.dp))
        }
        // The rail sits at the Box's start with no padding. Collapsed, its 72dp matches the
        // content's start padding exactly; expanded to 220dp, it covers the first 148dp of
        // content.
        Rail()
    }
    // Placed outside the Box and called on every composition; it draws nothing unless TvUpdates
    // holds a state with a release.
    UpdateDialog()
}

/**
 * Used both as the rail's resting width and as the content's start padding, so the two stay
 * aligned only while they share this value.
 */
private val RailCollapsed = 72.dp
private val RailExpanded = 220.dp

@Composable
private fun Rail() {
    val nav = LocalNavigator.current
    // Plain remember, so the expanded flag is not saved and resets to collapsed whenever Rail
    // re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Only the width animates between 72dp and 220dp; the background colour and the labels switch
    // at once when expanded flips.
    val width by animateDpAsState(if (expanded) RailExpanded else RailCollapsed, label = "rail")

    // List order is the top-to-bottom order of the rail items. Vector painters are remembered and
    // resource painters are loaded via painterResource, so rebuilding this list on recomposition
    // does not re-create them.
    val items = listOf(
        Pair(Section.SEARCH, rememberVectorPainter(Icons.Filled.Search)),
        Pair(Section.HOME, rememberVectorPainter(Icons.Filled.Home)),
        Pair(Section.LIVE, painterResource(R.drawable.tv_ic_live)),
        Pair(Section.MOVIES, painterResource(R.drawable.tv_ic_movie)),
        Pair(Section.SERIES, painterResource(R.drawable.tv_ic_series)),
        Pair(Section.FAVORITES, rememberVectorPainter(Icons.Filled.Favorite)),
        Pair(Section.SETTINGS, rememberVectorPainter(Icons.Filled.Settings)),
    )

    val bg = if (expanded) Palette.surface else Palette.ground

    Column(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(bg)
            .onFocusChanged { expanded = it.hasFocus }
            .padding(horizontal = 10.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed 44dp height keeps the items below in place while the brand image switches between
        // 40dp and 72dp wide.
        Box(Modifier.height(44.dp).padding(start = 6.dp), contentAlignment = Alignment.CenterStart) {
            // Brand mark, wider while the rail is expanded.
            Image(
                painter = painterResource(R.drawable.brand_mark),
                contentDescription = "Omni Vision",
                modifier = Modifier.width(if (expanded) 72.dp else 40.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        items.forEach { (section, icon) ->
            val selected = nav.section == section && nav.details.isEmpty()
            RailItem(section, icon, selected, expanded) { nav.go(section) }
        }
    }
}

@Composable
private fun RailItem(
    section: Section,
    icon: Painter,
    selected: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Selection changes only the idle colours passed in; the focused colours are the same for
    // selected and unselected items.
    FocusSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        idleColor = if (selected) Palette.raised else Color.Transparent,
        focusedColor = Palette.primary,
        idleContent = if (selected) Palette.primary else Palette.muted,
        focusedContent = Palette.onPrimary,
        scale = 1.02f,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The content description carries the section label, so the icon stays labelled while
            // collapsed and the text is hidden.
            Icon(icon, contentDescription = section.label, modifier = Modifier.size(22.dp))
            // The label appears as soon as expanded turns true, while the width is still
            // animating; maxLines = 1 keeps it to a single line.
            if (expanded) {
                Spacer(Modifier.width(14.dp))
                Text(
                    section.label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun RefreshNote(modifier: Modifier) {
    // A null refreshing value renders nothing; otherwise that string is shown as the note's text.
    val note = Library.refreshing ?: return
    Row(
        modifier
            .clip(pillShape)
            .background(Palette.raised)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Clipping an 8dp square with pillShape gives the small status dot.
        Box(Modifier.size(8.dp).clip(pillShape).background(Palette.primary))
        Spacer(Modifier.width(8.dp))
        Text(note, color = Palette.muted, style = MaterialTheme.typography.labelMedium)
    }
}

// ── update ───────────────────────────────────────────────────────────────────

/**
 * Update prompt: offers the new version, shows download progress, or explains
 * a missing install permission or a failure.
 */
@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = TvUpdates.state
    // Only these four states carry a release. Any other state yields null, and the dialog returns
    // without drawing.
    val release = when (state) {
        is TvUpdates.State.Available -> state.release
        is TvUpdates.State.Downloading -> state.release
        is TvUpdates.State.NeedsPermission -> state.release
        is TvUpdates.State.Failed -> state.release
        else -> null
    } ?: return
    // Once dismissed, stay dismissed for that specific version, unless it is downloading.
    if (TvUpdates.dismissed == release.versionCode && state !is TvUpdates.State.Downloading) return

    // Only records the version code. The early return above hides the dialog for that version
    // alone, so a later offer of a newer version still shows.
    val close = {
        TvUpdates.dismissed = release.versionCode
    }

    // Dismissal requests are ignored while downloading. The Downloading branch has no Later button
    // either, so the dialog stays up until the state changes.
    TvDialog(onDismiss = { if (state !is TvUpdates.State.Downloading) close() }, width = 480.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Update available",
                color = Palette.ink,
                style = MaterialTheme.typography.headlineSmall,
            )
            when (state) {
                is TvUpdates.State.Downloading -> {
                    Text(
                        "Downloading version ${release.version}… ${state.percent}%",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Converts a whole percent to a fraction for ProgressLine, e.g. 45 becomes
                    // 0.45.
                    ProgressLine(state.percent / 100f, Modifier.clip(pillShape))
                }
                is TvUpdates.State.NeedsPermission -> {
                    Text(
                        "To update, allow Omni Vision to install apps. Turn it on in the next " +
                            "screen, then press Back and choose Update again.",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // openInstallSettings reports with a Boolean whether it could open the
                        // setting; false shows a long toast instead.
                        PrimaryButton("Open settings", onClick = {
                            if (!TvUpdates.openInstallSettings(context)) {
                                Toast.makeText(
                                    context, "This TV has no such setting.", Toast.LENGTH_LONG
                                ).show()
                            }
                        })
                        // rememberCoroutineScope is tied to this composable's place in
                        // composition, so the install coroutine is cancelled if UpdateDialog
                        // leaves composition.
                        SecondaryButton("Update", onClick = {
                            scope.launch { TvUpdates.install(context, release) }
                        })
                        SecondaryButton("Later", onClick = close)
                    }
                }
                is TvUpdates.State.Failed -> {
                    Text(
                        state.message,
                        color = Palette.negative,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retries the install with the same release that failed.
                        PrimaryButton("Try again", onClick = {
                            scope.launch { TvUpdates.install(context, release) }
                        })
                        SecondaryButton("Later", onClick = close)
                    }
                }
                else -> {
                    // Reached for Available, the only other state that gets past the early return.
                    Text(
                        "Version ${release.version} is ready. It downloads here, then Android " +
                            "asks you to confirm. Your playlist and favorites stay.",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PrimaryButton("Update", onClick = {
                            scope.launch { TvUpdates.install(context, release) }
                        })
                        SecondaryButton("Later", onClick = close)
                    }
                }
            }
        }
    }
}

// ── shared screen chrome ─────────────────────────────────────────────────────

/** Section head: title, optional subtitle and an optional right-hand slot. */
@Composable
fun PageHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // Fixed side and vertical padding gives every screen header the same inset.
    Row(
        modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 22.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) makes the title column take the remaining width, which pushes trailing to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.ink, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) {
                Text(subtitle, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Defaults to an empty lambda, so headers without a trailing slot draw nothing there.
        trailing()
    }
}
