package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series

/** The library contents, progress and favourites gathered for drawing rows. */
internal data class Rows(
    val progress: List<Progress> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
    val favMovies: Set<Long> = emptySet(),
    val favSeries: Set<Long> = emptySet(),
    val loaded: Boolean = false,
)
