package com.torlaro.iptv.tv.data

/** What kind of category/item a row is (live TV, movie, or series). */
enum class Kind(val key: String) {
    /**
     * Each key is the lowercase spelling of its constant's name.
     */
    LIVE("live"), MOVIE("movie"), SERIES("series");
}
