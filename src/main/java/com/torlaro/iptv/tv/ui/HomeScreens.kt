/*
 * Builds the TV home, search and favorites screens as vertical lazy lists of titled horizontal
 * rows. Each screen loads its data on Dispatchers.IO through produceState, keyed on
 * Library.version and Library.unlocked, so a library change or an unlock reloads the rows. The row
 * helpers add a title item and a row item to the caller's LazyColumn, and add nothing at all for
 * an empty list. Tiles open details through LocalNavigator, start playback through LocalPlayback,
 * or toggle favorites. On the home screen one FocusRequester goes to the first non-empty row, so
 * the initial focus lands on that row's first tile.
 */
package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.Shelf
import com.torlaro.iptv.tv.data.SortOrder

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared row heading with fixed padding, used by every row helper and by the inline
 * continue-watching row.
 */
@Composable
private fun RowTitle(text: String) {
    SectionTitle(text, Modifier.padding(start = 30.dp, top = 18.dp, bottom = 10.dp))
}

/**
 * Adds two items keyed "t:" and "r:" plus the title. Any two rows sharing a title in one
 * LazyColumn would produce duplicate keys, which makes the list throw. The optional first
 * requester is attached to the tile equal to channels.first(), so the caller can focus this row.
 */
private fun LazyListScope.channelRow(
    title: String,
    channels: List<Channel>,
    shelf: Shelf,
    first: FocusRequester? = null,
) {
    // An empty list adds no title, so no heading is left without a row under it.
    if (channels.isEmpty()) return
    item(key = "t:$title") { RowTitle(title) }
    item(key = "r:$title") {
        // LocalPlayback is read inside the item lambda because a composition local needs a
        // composable context, and this LazyListScope extension is not composable itself.
        val player = LocalPlayback.current
        LazyRow(
            contentPadding = PaddingValues(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // streamId must be unique within the list, since duplicate keys make LazyRow throw.
            // The shelf passed to playChannel lets playback zap through that shelf's list.
            items(channels, key = { it.streamId }) { ch ->
                ChannelTile(
                    ch = ch,
                    modifier = if (ch == channels.first() && first != null) Modifier.focusRequester(first) else Modifier,
                ) { player.playChannel(ch, shelf) }
            }
        }
    }
}

/**
 * Fixed 150dp tile. The logo is fitted inside 12dp of padding, so it is scaled down rather than
 * cropped, and the name is cut to one ellipsized line.
 */
@Composable
private fun ChannelTile(ch: Channel, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier = modifier.width(150.dp)) {
        FocusSurface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(84.dp),
            idleColor = Palette.surface,
            scale = 1.06f,
        ) {
            Artwork(
                url = ch.icon,
                contentDescription = ch.name,
                modifier = Modifier.fillMaxSize().padding(12.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = ch.name,
            color = Palette.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Resume card for one Progress entry. The artwork is overlaid with a darkening gradient, played
 * and total time, and a progress bar driven by p.fraction. The subtitle line appears only when the
 * subtitle is not blank.
 */
@Composable
private fun ContinueCard(p: Progress, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier = modifier.width(230.dp)) {
        FocusSurface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(130.dp),
            scale = 1.05f,
        ) {
            Box(Modifier.fillMaxSize()) {
                Artwork(p.image, p.title, Modifier.fillMaxSize().clip(cardShape))
                // The gradient stays transparent over the top 45% of the card, then fades to 0xCC
                // black (alpha 204 of 255) at the bottom edge, so the light time label stays
                // readable over any artwork.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0.45f to Color.Transparent,
                                1.0f to Color(0xCC000000),
                            ),
                        ),
                )
                // The label is built from positionMs and durationMs through formatTime, in the
                // form "<position> of <duration>".
                Text(
                    text = "${formatTime(p.positionMs)} of ${formatTime(p.durationMs)}",
                    color = Palette.ink,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 10.dp, bottom = 10.dp),
                )
                ProgressLine(p.fraction, Modifier.align(Alignment.BottomCenter))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = p.title,
            color = Palette.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        if (p.subtitle.isNotBlank()) {
            Text(
                text = p.subtitle,
                color = Palette.faint,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Works like channelRow, but the tiles are posters keyed by streamId. The star state is membership
 * of streamId in favorites, a click opens MovieDetail, and the favorite action toggles the movie
 * under Kind.MOVIE. The 140dp width is applied after the optional focusRequester.
 */
private fun LazyListScope.movieRow(
    title: String,
    movies: List<Movie>,
    favorites: Set<Long>,
    first: FocusRequester? = null,
) {
    if (movies.isEmpty()) return
    item(key = "t:$title") { RowTitle(title) }
    item(key = "r:$title") {
        // The Context is captured during composition because toggleFavorite needs it later, inside
        // the click lambda.
        val nav = LocalNavigator.current
        val ctx = LocalContext.current
        LazyRow(
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items(movies, key = { it.streamId }) { movie ->
                PosterCard(
                    title = movie.name,
                    poster = movie.icon,
                    modifier = (if (movie == movies.first() && first != null) Modifier.focusRequester(first) else Modifier).width(140.dp),
                    favorite = movie.streamId in favorites,
                    onClick = { nav.open(Detail.MovieDetail(movie)) },
                    onFavorite = { toggleFavorite(ctx, Kind.MOVIE, movie.streamId, movie.name) },
                )
            }
        }
    }
}

/**
 * The same as movieRow for series: tiles are keyed by seriesId, show the cover, open SeriesDetail
 * and toggle favorites under Kind.SERIES. The "t:"/"r:" prefixes are shared with the other
 * helpers, so row titles must differ across helpers in one list.
 */
private fun LazyListScope.seriesRow(
    title: String,
    series: List<Series>,
    favorites: Set<Long>,
    first: FocusRequester? = null,
) {
    if (series.isEmpty()) return
    item(key = "t:$title") { RowTitle(title) }
    item(key = "r:$title") {
        val nav = LocalNavigator.current
        val ctx = LocalContext.current
        LazyRow(
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items(series, key = { it.seriesId }) { show ->
                PosterCard(
                    title = show.name,
                    poster = show.cover,
                    modifier = (if (show == series.first() && first != null) Modifier.focusRequester(first) else Modifier).width(140.dp),
                    favorite = show.seriesId in favorites,
                    onClick = { nav.open(Detail.SeriesDetail(show)) },
                    onFavorite = { toggleFavorite(ctx, Kind.SERIES, show.seriesId, show.name) },
                )
            }
        }
    }
}

/**
 * Home page with a header, then continue watching, favorite channels, newest films and newest
 * series, each limited to 20 entries and excluding hidden categories.
 */
@Composable
fun HomeScreen() {
    val player = LocalPlayback.current
    // The state starts as an empty Rows() and is replaced once the IO query finishes. A change to
    // either key cancels the running load and starts a new one.
    val rows by produceState(
        Rows(),
        Library.version,
        Library.unlocked,
    ) {
        value = withContext(Dispatchers.IO) {
            val repo = Library.db
            Rows(
                progress = repo.continueWatching(20),
                channels = repo.channels(Shelf.Favorites, Library.hiddenCategoryIds(Kind.LIVE), 0, 20),
                movies = repo.movies(Shelf.All, SortOrder.NEWEST, Library.hiddenCategoryIds(Kind.MOVIE), 0, 20),
                series = repo.series(Shelf.All, SortOrder.NEWEST, Library.hiddenCategoryIds(Kind.SERIES), 0, 20),
                favMovies = repo.favoriteIds(Kind.MOVIE),
                favSeries = repo.favoriteIds(Kind.SERIES),
                loaded = true,
            )
        }
    }

    // A single requester shared by whichever row comes first, so there is exactly one initial
    // focus target.
    val first = remember { FocusRequester() }
    // The effect reruns when loading finishes and whenever playerClosed changes, so focus returns
    // to the first tile after playback. The 80 ms delay lets the lazy list compose that tile
    // first. runCatching absorbs the exception requestFocus throws when no tile holds the
    // requester, for example when only series exist.
    LaunchedEffect(rows.loaded, Library.playerClosed) {
        if (rows.loaded) {
            delay(80)
            runCatching { first.requestFocus() }
        }
    }

    val account = Library.account
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 48.dp),
    ) {
        item(key = "header") {
            // A null account gives a null subtitle. Otherwise the name and the expiry are joined
            // with a middle dot. expiresAt is in seconds and is multiplied by 1000 because Date
            // takes milliseconds.
            val subtitle = account?.let {
                listOfNotNull(
                    it.name,
                    it.expiresAt?.let { s -> "Account active until ${DateFormat.getDateInstance().format(Date(s * 1000))}" },
                ).joinToString("  ·  ")
            }
            PageHeader(title = "Welcome back", subtitle = subtitle)
        }
        // This row is built inline instead of through a helper, because its cards resume playback
        // with player.resume instead of opening a detail page.
        if (rows.progress.isNotEmpty()) {
            item(key = "t:continue") { RowTitle("Continue watching") }
            item(key = "r:continue") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 28.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    items(rows.progress, key = { it.key }) { entry ->
                        ContinueCard(
                            p = entry,
                            modifier = if (entry == rows.progress.first()) Modifier.focusRequester(first) else Modifier,
                        ) { player.resume(entry) }
                    }
                }
            }
        }
        channelRow(
            title = "Favorite channels",
            channels = rows.channels,
            shelf = Shelf.Favorites,
            first = if (rows.progress.isEmpty()) first else null,
        )
        movieRow(
            title = "New films",
            movies = rows.movies,
            favorites = rows.favMovies,
            first = if (rows.progress.isEmpty() && rows.channels.isEmpty()) first else null,
        )
        seriesRow(title = "New series", series = rows.series, favorites = rows.favSeries)

        // Checking loaded keeps the empty message from flashing while the first query is still
        // running.
        if (rows.loaded && rows.progress.isEmpty() && rows.channels.isEmpty() &&
            rows.movies.isEmpty() && rows.series.isEmpty()
        ) {
            item {
                EmptyMessage(
                    title = "Your home screen is empty",
                    body = "Once your account has channels on it, star a few to see them here, and every " +
                        "film or series you open will appear under Continue watching.",
                )
            }
        }
    }
}

/** Shown while a search is running. */
@Composable
private fun SearchHint() {
    Text(
        "Searching…",
        color = Palette.muted,
        modifier = Modifier.padding(30.dp)
    )
}

/** Names matching q, at most 50 of each kind, leaving out the hidden categories. */
private fun searchLibrary(q: String) = Found(
    q,
    Library.db.searchChannels(q, Library.hiddenCategoryIds(Kind.LIVE), 50),
    Library.db.searchMovies(q, Library.hiddenCategoryIds(Kind.MOVIE), 50),
    Library.db.searchSeries(q, Library.hiddenCategoryIds(Kind.SERIES), 50),
)

@Composable
fun SearchScreen() {
    val nav = LocalNavigator.current
    val field = remember { FocusRequester() }
    // Focuses the search field once when the screen enters, using the same delay and runCatching
    // guard as the home screen.
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { field.requestFocus() }
    }

    // The query lives on the navigator rather than in local state, so the text field and the
    // search read the same value.
    val text = nav.searchQuery
    // Each keystroke changes text and restarts this block, which cancels any pending delay. Only a
    // query left unchanged for 300 ms reaches the database: typing "ne" then "new" within that
    // window searches only "new". value is not cleared on restart, so earlier results stay visible
    // until the new ones arrive.
    val found by produceState<Found?>(
        null,
        text,
        Library.version,
        Library.unlocked,
    ) {
        val q = text.trim()
        // The check is made on the trimmed text, so " a " counts as one letter and clears the
        // results, and nothing below the header is shown.
        if (q.length < 2) {
            value = null
            return@produceState
        }
        // Wait for typing to pause before searching.
        delay(300)
        value = withContext(Dispatchers.IO) { searchLibrary(q) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 48.dp),
    ) {
        item(key = "header") {
            Column(Modifier.padding(start = 28.dp, end = 28.dp, top = 22.dp)) {
                Text(
                    text = "Search",
                    color = Palette.ink,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                TvTextField(
                    label = "Channels, films and series",
                    value = text,
                    onValueChange = { nav.searchQuery = it },
                    modifier = Modifier.width(520.dp).focusRequester(field),
                    placeholder = "Type at least two letters",
                    imeAction = ImeAction.Search,
                    autoFocus = true,
                )
            }
        }

        // The delegated state is copied to a local so the null checks below can smart-cast it.
        val results = found
        val q = text.trim()
        if (q.length >= 2) {
            if (results == null) {
                item { SearchHint() }
            } else if (results.channels.isEmpty() && results.movies.isEmpty() && results.series.isEmpty()) {
                // The message quotes results.query, the query these results came from, which can
                // lag behind the text in the field.
                item { EmptyMessage("Nothing matches “${results.query}”", "Search looks at names only.") }
            } else {
                // Channel playback from search uses Shelf.All, so zapping follows the whole
                // channel list rather than favorites.
                channelRow("Channels", results.channels, Shelf.All)
                // An empty favorites set means no search result ever shows a filled star.
                movieRow("Films", results.movies, emptySet())
                seriesRow("Series", results.series, emptySet())
            }
        }
    }
}

/**
 * Lists every favorite channel, film and series sorted by name, up to 500 per kind and excluding
 * hidden categories, and reloads on the same keys as the home screen. It sets no initial focus
 * requester.
 */
@Composable
fun FavoritesScreen() {
    val rows by produceState(
        Rows(),
        Library.version,
        Library.unlocked,
    ) {
        value = withContext(Dispatchers.IO) {
            val repo = Library.db
            Rows(
                channels = repo.channels(Shelf.Favorites, Library.hiddenCategoryIds(Kind.LIVE), 0, 500),
                movies = repo.movies(Shelf.Favorites, SortOrder.NAME, Library.hiddenCategoryIds(Kind.MOVIE), 0, 500),
                series = repo.series(Shelf.Favorites, SortOrder.NAME, Library.hiddenCategoryIds(Kind.SERIES), 0, 500),
                favMovies = repo.favoriteIds(Kind.MOVIE),
                favSeries = repo.favoriteIds(Kind.SERIES),
                loaded = true,
            )
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 48.dp),
    ) {
        item(key = "header") {
            PageHeader(
                title = "Favorites",
                subtitle = "Everything you press OK on in any list appears here",
            )
        }
        // Channels played from here pass Shelf.Favorites, so zapping stays within the favorite
        // channels.
        channelRow("Channels", rows.channels, Shelf.Favorites)
        movieRow("Films", rows.movies, rows.favMovies)
        seriesRow("Series", rows.series, rows.favSeries)

        // Shown only after loading, and only when all three favorite lists came back empty.
        if (rows.loaded && rows.channels.isEmpty() && rows.movies.isEmpty() && rows.series.isEmpty()) {
            item {
                EmptyMessage(
                    title = "No favorites yet",
                    body = "Open a film, a series or the channel guide and press OK — or the ☆ button on the " +
                        "details screen — to pin it here.",
                )
            }
        }
    }
}
