package com.torlaro.iptv.tv.ui

/** Una grilla cargada con su título y sus favoritos. */
internal data class Loaded<T>(
    val title: String,
    val list: PagedList<T>,
    val favorites: Set<Long>,
)
