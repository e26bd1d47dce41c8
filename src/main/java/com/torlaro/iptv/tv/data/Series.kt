/*
 * Bundles one series' id, text fields, numeric rating and category id into an immutable value.
 */
package com.torlaro.iptv.tv.data

data class Series(
    val seriesId: Long,
    val name: String,
    val cover: String,
    val plot: String,
    val genre: String,
    val release: String,
    val rating: Double,
    val categoryId: String,
)
