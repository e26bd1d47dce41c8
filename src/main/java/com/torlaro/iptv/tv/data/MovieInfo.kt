/*
 * Bundles descriptive text and image fields for a movie, each stored as a plain string.
 */
package com.torlaro.iptv.tv.data

data class MovieInfo(
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val year: String,
    val duration: String,
    val backdrop: String,
    val poster: String,
)
