/*
 * Builds the TV detail screens for a movie and for a series, plus the time and rating formatting
 * and the episode row they share. Each screen loads server details, saved progress and favorite
 * state on the IO dispatcher through produceState, so it first draws with null, false or empty
 * values and recomposes as each load finishes. The progress and favorite loads also take
 * Library.version as a key, so they run again whenever that value changes, while server details
 * are keyed only on the item id. The favorite buttons call Library.changed() after writing. Once
 * data is in, a LaunchedEffect moves focus to the resume or play button, or else to the first
 * episode.
 */
package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.torlaro.iptv.tv.data.Episode
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.MovieInfo
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.SeriesInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Format milliseconds like 1:32:45 or 58:12. */
fun formatTime(ms: Long): String {
    // Integer division drops sub-second parts. For example, 5,565,000 ms gives total 5565, h 1, m
    // 1965 / 60 = 32 and s 45, so "1:32:45"; 3,492,000 ms gives "58:12"; anything under 1000 ms
    // gives "0:00".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only when at least one full hour is present, and minutes stay unpadded in the
    // short form.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * A zero or negative rating yields null, so listOfNotNull in the callers drops it. Otherwise 7.46
 * becomes "★ 7.5", with the decimal separator following the device's default locale.
 */
private fun ratingText(r: Double) = if (r > 0) "★ ${"%.1f".format(r)}" else null

/** Wide backdrop image, dimmed and faded into the ground colour. */
@Composable
private fun Backdrop(url: String) {
    // While details are still loading, callers pass an empty string, so no backdrop is drawn until
    // a URL arrives.
    if (url.isBlank()) return
    Box(Modifier.fillMaxSize()) {
        // The image fills the right 62% of the width at 35% opacity, so its left edge sits at 38%
        // of the screen, just inside the horizontal fade that runs from 35% to 80%.
        Artwork(url, "", Modifier.fillMaxWidth(0.62f).fillMaxHeight().align(Alignment.TopEnd).alpha(0.35f), ContentScale.Crop)
        // Fade the image to the left and to the bottom so text stays readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0.35f to Palette.ground,
                    0.8f to Color.Transparent,
                )
            )
        )
        // This is drawn after the horizontal fade, so the bottom 40% blends to the ground colour
        // over both the image and the first overlay.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.6f to Color.Transparent,
                    1f to Palette.ground,
                )
            )
        )
    }
}

/** The server's details of a movie, or null when they can't be had. */
private fun loadMovieInfo(movie: Movie) = Library.xtream().movieInfo(movie.streamId)

/**
 * The lookup goes through Progress.movieKey, so it finds only entries saved under that same key
 * form.
 */
private fun loadMovieProgress(movie: Movie) = Library.db.progress(Progress.movieKey(movie.streamId))

/**
 * This is read again on every Library.version change, and the movie button label follows it.
 */
private fun loadMovieFavorite(movie: Movie) = Library.db.isFavorite(Kind.MOVIE, movie.streamId)

/** The server's seasons and episodes of a series; a failure stays in the Result. */
private fun loadSeriesInfo(series: Series) = runCatching { Library.xtream().seriesInfo(series.seriesId) }

/**
 * This is a plain read with no runCatching, unlike loadSeriesInfo.
 */
private fun loadSeriesFavorite(series: Series) = Library.db.isFavorite(Kind.SERIES, series.seriesId)

// ── Movie ────────────────────────────────────────────────────────────────────

@Composable
fun MovieDetailScreen(movie: Movie) {
    val playback = LocalPlayback.current
    // This is keyed only on streamId, so a Library.version change does not fetch details again.
    // While info is null, the poster, metadata and plot fall back to the movie's own fields or are
    // left out.
    val info by produceState<MovieInfo?>(null, movie.streamId) {
        value = withContext(Dispatchers.IO) { loadMovieInfo(movie) }
    }
    // Because Library.version is a key, the resume state is read again whenever that value
    // changes.
    val progress by produceState<Progress?>(null, movie.streamId, Library.version) {
        value = withContext(Dispatchers.IO) { loadMovieProgress(movie) }
    }
    // The state starts as false, so the button reads "Favorite" until the database answer arrives.
    val favorite by produceState(false, movie.streamId, Library.version) {
        value = withContext(Dispatchers.IO) { loadMovieFavorite(movie) }
    }
    val playFocus = remember { FocusRequester() }
    // Focus the play button on entry, after the player closes, and when the resume state changes.
    LaunchedEffect(movie.streamId, Library.playerClosed, progress != null) {
        // The short delay gives the buttons time to be composed and attached first. requestFocus
        // throws if the requester is not yet attached to any node, and runCatching swallows that.
        delay(80)
        runCatching { playFocus.requestFocus() }
    }

    Box(Modifier.fillMaxSize()) {
        Backdrop(info?.backdrop.orEmpty())
        Row(
            Modifier.fillMaxSize().padding(start = 36.dp, end = 48.dp, top = 40.dp, bottom = 32.dp),
        ) {
            // A missing or blank server poster falls back to movie.icon.
            val poster = info?.poster?.ifBlank { null } ?: movie.icon
            Artwork(poster, movie.name, Modifier.width(220.dp).aspectRatio(2f / 3f).clip(cardShape))
            Spacer(Modifier.width(36.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    movie.name,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(10.dp))
                // Blank fields become null and are dropped. For example, year "2019", genre "",
                // duration "01:45:00" and rating 7.2 join into "2019  ·  01:45:00  ·  ★ 7.2".
                val meta = listOfNotNull(
                    info?.year?.ifBlank { null },
                    info?.genre?.ifBlank { null },
                    info?.duration?.ifBlank { null },
                    ratingText(movie.rating),
                ).joinToString("  ·  ")
                // With no details and a zero rating, meta is empty and the line is skipped rather
                // than drawn blank.
                if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodyLarge, color = Palette.muted)

                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The delegated state is copied to a local so the null check can smart-cast
                    // it.
                    val p = progress
                    // A saved record at position 0 counts as no progress and shows a plain Play
                    // button. Only one primary button exists at a time, so playFocus is attached
                    // once.
                    if (p != null && p.positionMs > 0) {
                        PrimaryButton(
                            text = "Resume from ${formatTime(p.positionMs)}",
                            onClick = { playback.playMovie(movie, p.positionMs) },
                            modifier = Modifier.focusRequester(playFocus),
                            icon = Icons.Filled.PlayArrow,
                        )
                        SecondaryButton(
                            text = "Play from start",
                            onClick = { playback.playMovie(movie, 0L) },
                            icon = Icons.Filled.Refresh,
                        )
                    } else {
                        PrimaryButton(
                            text = "Play",
                            onClick = { playback.playMovie(movie, 0L) },
                            modifier = Modifier.focusRequester(playFocus),
                            icon = Icons.Filled.PlayArrow,
                        )
                    }
                    // The label and icon do not change here directly; they follow the favorite
                    // state once it reloads after Library.changed().
                    SecondaryButton(
                        text = if (favorite) "In favorites" else "Favorite",
                        onClick = {
                            Library.db.toggleFavorite(Kind.MOVIE, movie.streamId)
                            Library.changed()
                        },
                        icon = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        color = if (favorite) Palette.primary else Palette.ink,
                    )
                }
                val pg = progress
                // The bar is shown only when a duration was saved.
                if (pg != null && pg.durationMs > 0) {
                    Spacer(Modifier.height(14.dp))
                    ProgressLine(pg.fraction, Modifier.width(360.dp).clip(pillShape))
                }

                Spacer(Modifier.height(24.dp))
                // The plot is shown only when the server sent a non-blank one, capped at six
                // lines.
                info?.plot?.ifBlank { null }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyLarge,
                        color = Palette.ink.copy(alpha = .86f),
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Each credit line gets its own 8 dp gap above it, so with no director or cast
                // nothing extra is added.
                val credits = listOfNotNull(
                    info?.director?.ifBlank { null }?.let { "Director: $it" },
                    info?.cast?.ifBlank { null }?.let { "Cast: $it" },
                )
                credits.forEach {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = Palette.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// ── Series ───────────────────────────────────────────────────────────────────

@Composable
fun SeriesDetailScreen(series: Series) {
    val playback = LocalPlayback.current
    // There are three states. Null means still loading, a failure means the request threw, and a
    // success may still hold no seasons; the when block below tells them apart.
    val infoResult by produceState<Result<SeriesInfo>?>(null, series.seriesId) {
        value = withContext(Dispatchers.IO) { loadSeriesInfo(series) }
    }
    // SeriesProgressLoader supplies every saved progress entry for this series. The screen treats
    // the first entry as the most recent one, for both the starting season and the resume button.
    val allProgress by produceState(emptyList<Progress>(), series.seriesId, Library.version) {
        value = withContext(Dispatchers.IO) { SeriesProgressLoader(series)() }
    }
    val favorite by produceState(false, series.seriesId, Library.version) {
        value = withContext(Dispatchers.IO) { loadSeriesFavorite(series) }
    }
    // A failed load becomes null here, the same as loading, so code that needs the two apart
    // checks infoResult.
    val info = infoResult?.getOrNull()
    // Start on the season you were watching, or the first season.
    val mostRecent = allProgress.firstOrNull()
    // The selected season resets whenever info changes, for example from null to loaded. Saved
    // progress in season 3 starts on 3; with no progress and seasons [2, 4] it starts on 2; with
    // neither it is 1.
    var season by remember(info) { mutableIntStateOf(mostRecent?.season ?: info?.seasons?.firstOrNull() ?: 1) }
    val firstFocus = remember { FocusRequester() }
    // Focus waits for info, because until then neither the resume button nor the episode list
    // exists to carry firstFocus. A change of the most recent key moves focus again.
    LaunchedEffect(info != null, Library.playerClosed, mostRecent?.key) {
        if (info == null) return@LaunchedEffect
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }
    // The map is rebuilt only when allProgress changes, so each episode row finds its progress by
    // key without scanning the list.
    val progressByKey = remember(allProgress) { allProgress.associateBy { it.key } }

    Box(Modifier.fillMaxSize()) {
        Backdrop(info?.backdrop.orEmpty())
        Row(Modifier.fillMaxSize().padding(start = 36.dp, end = 40.dp, top = 36.dp, bottom = 0.dp)) {
            Column(Modifier.width(220.dp)) {
                // The cover comes from the series listing, not from the loaded details.
                Artwork(series.cover, series.name, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(cardShape))
            }
            Spacer(Modifier.width(32.dp))
            Column(Modifier.weight(1f)) {
                Text(series.name, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.SemiBold, color = Palette.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                // take(4) keeps the year from a release string such as "2016-05-10", giving
                // "2016".
                val meta = listOfNotNull(
                    series.release.take(4).ifBlank { null },
                    series.genre.ifBlank { null },
                    ratingText(series.rating),
                ).joinToString("  ·  ")
                if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodyLarge, color = Palette.muted)
                // The plot prefers the server plot and otherwise uses series.plot, which may be
                // null or blank and then shows nothing.
                val plot = info?.plot?.ifBlank { null } ?: series.plot
                if (!plot.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(plot, style = MaterialTheme.typography.bodyMedium, color = Palette.ink.copy(alpha = .86f), maxLines = 3, overflow = TextOverflow.Ellipsis)
                }

                Spacer(Modifier.height(16.dp))
                // Continue button + favorite.
                // Resume appears only when the saved key matches an episode in the loaded info
                // for that season. Before info arrives there is no button.
                val resume = mostRecent?.let { pr ->
                    info?.episodes?.get(pr.season)?.find { Progress.episodeKey(it.id) == pr.key }?.let { ep -> pr to ep }
                }
                // resume pairs the saved progress (first) with the matching episode from info
                // (second).
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    if (resume != null) {
                        // The label uses the season and episode numbers stored in the progress
                        // record. Playback gets the matched Episode and the saved position.
                        PrimaryButton(
                            text = "Resume S${resume.first.season} E${resume.first.episode}",
                            onClick = { playback.playEpisode(series, resume.second, resume.first.positionMs) },
                            modifier = Modifier.focusRequester(firstFocus),
                            icon = Icons.Filled.PlayArrow,
                        )
                    }
                    SecondaryButton(
                        text = if (favorite) "In favorites" else "Favorite",
                        onClick = {
                            Library.db.toggleFavorite(Kind.SERIES, series.seriesId)
                            Library.changed()
                        },
                        icon = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        color = if (favorite) Palette.primary else Palette.ink,
                    )
                }

                Spacer(Modifier.height(16.dp))
                // Loading, failure or no seasons, and loaded are checked in that order.
                when {
                    infoResult == null -> Text("Loading episodes…", color = Palette.muted, style = MaterialTheme.typography.bodyLarge)
                    // A failed request and a successful one with no seasons show the same message.
                    info == null || info.seasons.isEmpty() -> Text("The provider sent no episodes for this series. Try again later.", color = Palette.muted, style = MaterialTheme.typography.bodyLarge)
                    else -> {
                        // Season chips.
                        LazyRow(
                            contentPadding = PaddingValues(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The selected chip uses the primary colours. Tapping a chip changes
                            // season, which recomposes the episode list below with that season's
                            // episodes.
                            items(info.seasons) { s ->
                                val selected = s == season
                                FocusSurface(
                                    onClick = { season = s },
                                    idleColor = if (selected) Palette.primary else Palette.surface,
                                    shape = pillShape,
                                ) {
                                    Text("Season $s", style = MaterialTheme.typography.labelLarge, color = if (selected) Palette.onPrimary else Palette.ink, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // A season with no entry in the episodes map gives an empty list.
                        val episodes = info.episodes[season].orEmpty()
                        val listState = rememberLazyListState()
                        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(bottom = 40.dp)) {
                            // Episode ids must be unique within a season, since LazyColumn rejects
                            // duplicate keys.
                            items(episodes, key = { it.id }) { ep ->
                                val pr = progressByKey[Progress.episodeKey(ep.id)]
                                // Each row plays from its own saved position, or from 0 when there
                                // is none.
                                EpisodeRow(
                                    e = ep,
                                    progress = pr,
                                    // Without a resume button, the first episode takes the initial focus.
                                    modifier = if (resume == null && ep == episodes.firstOrNull()) Modifier.focusRequester(firstFocus) else Modifier,
                                ) { playback.playEpisode(series, ep, pr?.positionMs ?: 0L) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Renders one episode row of the series detail list.
@Composable
private fun EpisodeRow(e: Episode, progress: Progress?, modifier: Modifier, onClick: () -> Unit) {
    FocusSurface(onClick = onClick, modifier = modifier.fillMaxWidth(), idleColor = Palette.surface.copy(alpha = .9f), scale = 1.01f) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fixed 36 dp width keeps titles aligned across one- and two-digit episode
                // numbers.
                Text("${e.number}", modifier = Modifier.width(36.dp), style = MaterialTheme.typography.titleSmall, color = Palette.faint)
                Column(Modifier.weight(1f)) {
                    Text(e.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    if (e.plot.isNotBlank()) {
                        Text(e.plot, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                    }
                }
                // A saved position takes priority over the length. A length of 2700 seconds shows
                // "45 min"; under 60 seconds shows "0 min"; with neither, no label is drawn.
                val duration = when {
                    progress != null && progress.positionMs > 0 -> "Stopped at ${formatTime(progress.positionMs)}"
                    e.durationSecs > 0 -> "${e.durationSecs / 60} min"
                    else -> ""
                }
                if (duration.isNotEmpty()) {
                    Spacer(Modifier.width(12.dp))
                    Text(duration, style = MaterialTheme.typography.labelMedium, color = Palette.faint)
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.muted)
                }
            }
            // The thin bar under the row appears only when the saved record has a duration.
            progress?.takeIf { it.durationMs > 0 }?.let { ProgressLine(it.fraction) }
        }
    }
}
