/*
 * Bundles a query string with its channels, movies and series as one immutable value.
 */
package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Series

internal data class Found(
    val query: String,
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
)
