package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.torlaro.iptv.tv.data.Episode
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series

// Renders one episode row of the series detail list.

internal class SeriesEpisodeItem(
    private val items: List<*>,
    private val byKey: Map<String, Progress>,
    private val latest: Progress?,
    private val episodes: List<Episode>,
    private val firstFocus: FocusRequester,
    private val playback: Playback,
    private val series: Series,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be an Episode, or this cast throws.
        val ep = items[index] as Episode
        // Null when this episode has no saved progress.
        val progress = byKey[Progress.episodeKey(ep.id)]
        // Without saved progress the first episode takes the initial focus.
        val focusModifier = if (latest == null && ep == episodes.first()) {
            Modifier.focusRequester(firstFocus)
        } else {
            Modifier
        }
        // A new click action is built only when playback, series, episode or progress changes.
        val onClick = remember(playback, series, ep, progress) {
            EpisodeClickAction(playback, series, ep, progress)
        }
        EpisodeRow(ep, progress, focusModifier, onClick)
    }
}
