package com.torlaro.iptv.tv.ui

/** A loaded grid with its title and its favorites. */
internal data class Loaded<T>(
    val title: String,
    val list: PagedList<T>,
    val favorites: Set<Long>,
)
