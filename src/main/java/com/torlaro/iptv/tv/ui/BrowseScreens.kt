/*
 * Shows live channels, films and series, each as a category sidebar next to a paged list or grid
 * of the shelf picked there. Each screen takes its BrowseState from the navigator and loads a
 * Loaded result on Dispatchers.IO through produceState. The load is keyed by shelf,
 * Library.version and Library.unlocked, and by sort for films and series, so any of these changing
 * reloads it. The sidebar writes state.shelf as items gain focus, and locked categories first go
 * through a PIN dialog. A null row from the PagedList draws a placeholder and starts loading its
 * page. Opening an item records restoreId so focus can return to it later.
 */
package com.torlaro.iptv.tv.ui

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.torlaro.iptv.tv.data.Category
import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.Shelf
import com.torlaro.iptv.tv.data.SortOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Live TV, Movies and Series — a category column against a paged grid/list.

@Composable
private fun CategoryColumn(
    kind: Kind,
    state: BrowseState,
    allLabel: String,
    modifier: Modifier = Modifier,
) {
    // Kept for the toasts shown by the long-press lock handler, which is not composable and cannot
    // read LocalContext itself.
    val ctx = LocalContext.current
    // Reloads on Dispatchers.IO whenever Library.version or Library.unlocked changes. Until the
    // first load ends, the empty list and map leave only the All, Favorites and heading items
    // showing.
    val catData by produceState(initialValue = CategoryData(emptyList(), emptyMap()), Library.version, Library.unlocked) {
        value = withContext(Dispatchers.IO) { loadCategories(kind) }
    }
    // Holds the category waiting for a PIN and whether the PIN is to remove its lock (true) or to
    // open it (false). Null means no dialog. The MutableState itself is passed to the plain
    // helpers below so they can raise the dialog.
    val askPinState = remember { mutableStateOf<Pair<Category, Boolean>?>(null) } // category, isUnlock
    var askPin by askPinState

    LazyColumn(
        modifier = modifier.width(250.dp).fillMaxHeight(),
        state = state.categories,
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(key = "all") {
            // Sums the per-category counts, e.g. {a=3, b=5} gives 8. A total of 0 becomes null
            // through takeIf, so the All item then shows no count.
            val total = catData.counts.values.sum()
            // Selection follows focus: moving onto the item switches the shelf without a click,
            // and that switch re-keys the screen's produceState load.
            CategoryItem(allLabel, total.takeIf { it > 0 }, state.shelf == Shelf.All, false,
                onFocus = { state.shelf = Shelf.All })
        }
        item(key = "favorites") {
            CategoryItem("Favorites", null, state.shelf == Shelf.Favorites, false,
                onFocus = { state.shelf = Shelf.Favorites })
        }
        item(key = "heading") { SidebarHeading("Categories") }
        // Each category key gets the "c:" prefix so no category id can clash with the fixed keys
        // "all", "favorites" and "heading".
        items(catData.categories, key = { "c:" + it.id }) { c ->
            CategoryItem(
                label = c.name,
                count = catData.counts[c.id],
                selected = state.shelf == Shelf.InCategory(c.id),
                locked = c.locked,
                onFocus = { openCategory(state, askPinState, c) },
                onLongClick = { toggleCategoryLock(ctx, kind, askPinState, c) },
            )
        }
    }

    // The dialog shows while askPin is set. onSubmit returns false for a wrong PIN and leaves
    // askPin as it is, so the same prompt stays in place.
    askPin?.let { (cat, unlock) ->
        PinDialog(
            title = if (unlock) "Unlock “${cat.name}”" else "“${cat.name}” is locked",
            explanation = if (unlock) "Enter the parental PIN to remove the lock." else "Enter the parental PIN to open it.",
            onDismiss = { askPin = null },
            onSubmit = { pin ->
                if (!Library.checkPin(pin)) false
                else {
                    // An unlock removes the manual lock on this one category only. An open instead
                    // sets the library-wide Library.unlocked flag, which lets every locked
                    // category open without a PIN. It also re-keys every produceState that lists
                    // Library.unlocked.
                    if (unlock) Library.setLocked(cat, false)
                    else { Library.unlocked = true; state.shelf = Shelf.InCategory(cat.id) }
                    // Clearing askPin after a correct PIN is what closes the dialog.
                    askPin = null
                    true
                }
            },
        )
    }
}

/** Label above the category column. */
@Composable
private fun SidebarHeading(text: String) {
    Text(
        text,
        color = Palette.faint,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 6.dp)
    )
}

/** The categories of a kind with their item counts. */
private fun loadCategories(kind: Kind) = CategoryData(Library.categories(kind), Library.db.countsByCategory(kind))

/** Opens a category, asking for the PIN first when it is locked and the library is not unlocked. */
private fun openCategory(state: BrowseState, askPin: MutableState<Pair<Category, Boolean>?>, cat: Category) {
    // When the library is already unlocked, a locked category opens directly. Otherwise
    // state.shelf stays unchanged until the PIN dialog succeeds.
    if (cat.locked && !Library.unlocked) {
        askPin.value = cat to false
    } else {
        state.shelf = Shelf.InCategory(cat.id)
    }
}

/** A manual lock is removed with the PIN; other locked categories are left to Settings; anything else gets locked. */
private fun toggleCategoryLock(ctx: Context, kind: Kind, askPin: MutableState<Pair<Category, Boolean>?>, cat: Category) {
    // With no PIN set, nothing changes: there is no PIN with which a new lock could later be
    // removed.
    if (!Library.hasPin) {
        Toast.makeText(ctx, "Set a parental PIN in Settings first.", Toast.LENGTH_LONG).show()
        return
    }
    // Only ids stored by the database as locked count as manual. cat.locked can also be true for a
    // category outside that set, which is the case the next branch handles.
    val manual = Library.db.lockedCategoryIds(kind).contains(cat.id)
    // The manual case is tested first, so a category in the manual set always reaches the unlock
    // prompt, whatever cat.locked says.
    when {
        manual -> askPin.value = cat to true
        cat.locked -> Toast.makeText(ctx, "Adult categories are locked from Settings.", Toast.LENGTH_LONG).show()
        else -> { Library.setLocked(cat, true); Toast.makeText(ctx, "“${cat.name}” is locked.", Toast.LENGTH_SHORT).show() }
    }
}

/**
 * Finds the name by matching the first element (id) of the database's category pairs. An id with
 * no match falls back to allLabel, as All and an empty shelf do.
 */
private fun shelfTitle(shelf: Shelf, kind: Kind, allLabel: String): String =
    when (shelf) {
        Shelf.All -> allLabel
        Shelf.Favorites -> "Favorites"
        is Shelf.InCategory -> Library.db.categories(kind).firstOrNull { it.first == shelf.categoryId }?.second ?: allLabel
    }

/** The state's shelf as a titled list that loads a page at a time, leaving out the hidden categories. */
private suspend fun <T> loadShelf(
    state: BrowseState,
    kind: Kind,
    allLabel: String,
    rows: (shelf: Shelf, sort: SortOrder, hidden: Set<String>, offset: Int, limit: Int) -> List<T>,
): Loaded<T> {
    // Read once, so pages loaded later still follow the shelf and sort this list was made for.
    val shelf = state.shelf
    // Sort and hidden ids are fixed here with the shelf, so the count and every later page query
    // use the same filter and stay in step.
    val sort = state.sort
    val hidden = Library.hiddenCategoryIds(kind)
    // The total comes from count with the same shelf and hidden set that the row query gets, so
    // the list's size matches what its pages return.
    val list = PagedList(Library.db.count(kind, shelf, hidden)) { offset, limit -> rows(shelf, sort, hidden, offset, limit) }
    // The page in view comes with the list, so a reload (a favourite toggled) swaps rows for rows
    // rather than placeholders, and the focused row keeps focus instead of it jumping to the rail.
    list.load(list.pageOf(maxOf(state.list.firstVisibleItemIndex, state.grid.firstVisibleItemIndex)))
    // Favorites are read once per load, so the star marks reflect this snapshot until the next
    // load.
    return Loaded(
        title = shelfTitle(shelf, kind, allLabel),
        list = list,
        favorites = Library.db.favoriteIds(kind),
    )
}

/**
 * The sort argument is dropped because channel rows take none. This is also why LiveScreen leaves
 * state.sort out of its produceState keys.
 */
private suspend fun loadChannels(state: BrowseState) =
    loadShelf(state, Kind.LIVE, "All channels") { shelf, _, hidden, offset, limit -> Library.db.channels(shelf, hidden, offset, limit) }

/**
 * Library.db::movies already has the rows signature, so it is passed as is.
 */
private suspend fun loadMovies(state: BrowseState) = loadShelf(state, Kind.MOVIE, "All films", Library.db::movies)

private suspend fun loadSeries(state: BrowseState) = loadShelf(state, Kind.SERIES, "All series", Library.db::series)

/** Snap the list or grid back to the top when the shelf or its sort order changes, not when the screen returns. */
@Composable
private fun ResetScrollOnChange(state: BrowseState, reset: suspend () -> Unit) {
    // The scroll resets only when this pair differs from the last pair shown.
    val key = state.shelf to state.sort
    // Seeded from state.lastShown, which lives in the navigator's state and outlives this
    // composable. So when a screen comes back with the same shelf and sort, it does not jump to
    // the top.
    val last = remember { mutableStateOf(state.lastShown) }
    LaunchedEffect(key) {
        // Null means nothing has been shown yet, so there is nothing to reset. For example, going
        // from All with NAME to InCategory with NAME differs and scrolls to 0, while returning
        // with the same pair does not.
        if (last.value != null && last.value != key) reset()
        last.value = key
        // Written back so the next composition of the screen starts from this key.
        state.lastShown = key
    }
}

/** Focus the item that was opened when its screen returns. */
@Composable
private fun rememberRestoreFocus(state: BrowseState, ready: Boolean): FocusRequester {
    val requester = remember { FocusRequester() }
    // Runs again once the list has loaded ([ready]): before that no item can hold the requester.
    LaunchedEffect(ready) {
        if (ready && state.restoreId != null) {
            // The 60 ms wait gives the lazy list time to compose the restored item. runCatching
            // absorbs the failure when no composed item holds the requester, for example when that
            // item is outside the composed range.
            delay(60)
            runCatching { requester.requestFocus() }
        }
    }
    return requester
}

// =====================================================================================
// === Live TV =========================================================================
// =====================================================================================

@Composable
fun LiveScreen() {
    val nav = LocalNavigator.current
    val playback = LocalPlayback.current
    val ctx = LocalContext.current
    val state = nav.live

    // Sort is not a key here because loadChannels ignores it.
    val loaded by produceState<Loaded<Channel>?>(null, state.shelf, Library.version, Library.unlocked) {
        value = withContext(Dispatchers.IO) { loadChannels(state) }
    }
    // Live TV scrolls its LazyColumn, while the two poster screens reset state.grid instead.
    ResetScrollOnChange(state) { state.list.scrollToItem(0) }
    // Ready turns true once loaded is non-null, which runs the focus restore again.
    val restore = rememberRestoreFocus(state, loaded != null)

    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        CategoryColumn(Kind.LIVE, state, "All channels", Modifier.padding(top = 70.dp))
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            PageHeader(
                title = "Live TV",
                subtitle = loaded?.let { "${it.title} · ${"%,d".format(it.list.count)} channels" },
            )
            // Before the first load only the header shows, and the subtitle stays null.
            val current = loaded ?: return@Column
            if (current.list.count == 0) {
                EmptyMessage(
                    if (state.shelf == Shelf.Favorites) "No favorite channels yet" else "No channels here",
                    if (state.shelf == Shelf.Favorites) "Hold OK on a channel to add it to your favorites." else null,
                )
                return@Column
            }

            LazyColumn(
                state = state.list,
                contentPadding = PaddingValues(start = 8.dp, end = 28.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by position, so the placeholder and the loaded row at the same
                // index share one key and swap in place.
                items(current.list.count, key = { it }) { index ->
                    val channel = current.list[index]
                    // A null entry is a row whose page is not loaded yet. The effect is keyed by
                    // the page number, so it runs once for that page instead of on every
                    // recomposition.
                    if (channel == null) {
                        Box(Modifier.fillMaxWidth().height(56.dp).clip(cardShape).background(Palette.surface))
                        LaunchedEffect(current.list.pageOf(index)) { current.list.load(current.list.pageOf(index)) }
                        return@items
                    }
                    // Only the row whose streamId equals restoreId gets the focus requester. The
                    // click records that id before handing the channel and current shelf to
                    // playback.
                    ChannelRow(
                        number = channel.num,
                        name = channel.name,
                        logo = channel.icon,
                        favorite = channel.streamId in current.favorites,
                        modifier = Modifier.then(if (channel.streamId == state.restoreId) Modifier.focusRequester(restore) else Modifier),
                        onClick = {
                            state.restoreId = channel.streamId
                            playback.playChannel(channel, state.shelf)
                        },
                        onFavorite = { toggleFavorite(ctx, Kind.LIVE, channel.streamId, channel.name) },
                    )
                }
            }
        }
    }
}

/** Flip a favorite and toast the result. */
fun toggleFavorite(context: Context, kind: Kind, id: Long, name: String) {
    // Returns the favorite state after the flip, which decides which message is shown.
    val now = Library.db.toggleFavorite(kind, id)
    // Called after the database write so that observers of the library see the new favorite.
    Library.changed()
    val msg = if (now) "Added “$name” to favorites" else "Removed “$name” from favorites"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

@Composable
private fun SortButton(state: BrowseState) {
    // Only two orders exist, so each press flips between NAME and NEWEST. The new sort re-keys the
    // load and makes ResetScrollOnChange scroll the grid to the top.
    val label = if (state.sort == SortOrder.NAME) "Sort: A to Z" else "Sort: Newest"
    SecondaryButton(label, {
        state.sort = if (state.sort == SortOrder.NAME) SortOrder.NEWEST else SortOrder.NAME
    })
}

// =====================================================================================
// === Movies ==========================================================================
// =====================================================================================

@Composable
fun MoviesScreen() {
    val nav = LocalNavigator.current
    val ctx = LocalContext.current
    val state = nav.movies

    // Unlike Live TV, sort is a key here because Library.db::movies uses it.
    val loaded by produceState<Loaded<Movie>?>(null, state.shelf, state.sort, Library.version, Library.unlocked) {
        value = withContext(Dispatchers.IO) { loadMovies(state) }
    }
    ResetScrollOnChange(state) { state.grid.scrollToItem(0) }
    val restore = rememberRestoreFocus(state, loaded != null)

    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        CategoryColumn(Kind.MOVIE, state, "All films", Modifier.padding(top = 70.dp))
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            PageHeader(
                title = "Movies",
                subtitle = loaded?.let { "${it.title} · ${"%,d".format(it.list.count)} films" },
                trailing = { SortButton(state) },
            )
            val current = loaded ?: return@Column
            if (current.list.count == 0) {
                EmptyMessage(
                    if (state.shelf == Shelf.Favorites) "No favorite films yet" else "No films here",
                    if (state.shelf == Shelf.Favorites) "Hold OK on a film to add it to your favorites." else null,
                )
                return@Column
            }
            // Adaptive fits as many columns as allow at least 118dp each, counting the 16dp gaps.
            // For example, a 600dp-wide area gives (600 + 16) / (118 + 16), which rounds down to 4
            // columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(118.dp),
                state = state.grid,
                contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 28.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(current.list.count, key = { it }) { index ->
                    val movie = current.list[index]
                    if (movie == null) {
                        PosterPlaceholder()
                        // Same page-keyed load as the channel list: the effect runs once per page
                        // number, not on every recomposition.
                        LaunchedEffect(current.list.pageOf(index)) { current.list.load(current.list.pageOf(index)) }
                        return@items
                    }
                    Box(contentAlignment = Alignment.TopStart) {
                        PosterCard(
                            title = movie.name,
                            poster = movie.icon,
                            favorite = movie.streamId in current.favorites,
                            modifier = Modifier.then(if (movie.streamId == state.restoreId) Modifier.focusRequester(restore) else Modifier),
                            onClick = { state.restoreId = movie.streamId; nav.open(Detail.MovieDetail(movie)) },
                            onFavorite = { toggleFavorite(ctx, Kind.MOVIE, movie.streamId, movie.name) },
                        )
                    }
                }
            }
        }
    }
}

// =====================================================================================
// === Series ==========================================================================
// =====================================================================================

@Composable
fun SeriesScreen() {
    val nav = LocalNavigator.current
    val ctx = LocalContext.current
    val state = nav.series

    val loaded by produceState<Loaded<Series>?>(null, state.shelf, state.sort, Library.version, Library.unlocked) {
        value = withContext(Dispatchers.IO) { loadSeries(state) }
    }
    ResetScrollOnChange(state) { state.grid.scrollToItem(0) }
    val restore = rememberRestoreFocus(state, loaded != null)

    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        CategoryColumn(Kind.SERIES, state, "All series", Modifier.padding(top = 70.dp))
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            PageHeader(
                title = "Series",
                subtitle = loaded?.let { "${it.title} · ${"%,d".format(it.list.count)} series" },
                trailing = { SortButton(state) },
            )
            val current = loaded ?: return@Column
            if (current.list.count == 0) {
                EmptyMessage(
                    if (state.shelf == Shelf.Favorites) "No favorite series yet" else "No series here",
                    if (state.shelf == Shelf.Favorites) "Hold OK on a series to add it to your favorites." else null,
                )
                return@Column
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(118.dp),
                state = state.grid,
                contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 28.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(current.list.count, key = { it }) { index ->
                    val series = current.list[index]
                    if (series == null) {
                        PosterPlaceholder()
                        LaunchedEffect(current.list.pageOf(index)) { current.list.load(current.list.pageOf(index)) }
                        return@items
                    }
                    // Series use seriesId and cover where films use streamId and icon. The same id
                    // feeds the favorite check, focus restore and toggle.
                    PosterCard(
                        title = series.name,
                        poster = series.cover,
                        favorite = series.seriesId in current.favorites,
                        modifier = Modifier.then(if (series.seriesId == state.restoreId) Modifier.focusRequester(restore) else Modifier),
                        onClick = { state.restoreId = series.seriesId; nav.open(Detail.SeriesDetail(series)) },
                        onFavorite = { toggleFavorite(ctx, Kind.SERIES, series.seriesId, series.name) },
                    )
                }
            }
        }
    }
}

/**
 * Draws an empty poster card, used while a grid slot's page is loading.
 */
@Composable
fun PosterPlaceholder() {
    Column {
        // The fixed 2:3 ratio on the full cell width gives the card its height, e.g. a 118dp-wide
        // cell is 177dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(cardShape).background(Palette.surface))
        Spacer(Modifier.height(6.dp))
        // A bar at 70% of the cell width stands in for the title line under the poster.
        Box(Modifier.fillMaxWidth(0.7f).height(10.dp).clip(pillShape).background(Palette.surface))
    }
}
