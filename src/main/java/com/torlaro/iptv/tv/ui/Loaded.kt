package com.torlaro.iptv.tv.ui

/** Una grilla cargada con su título y sus favoritos. */
private data class Loaded<T>(
    val title: String,
    val list: PagedList<T>,
    val favorites: Set<Long>,
)
