package com.torlaro.iptv.tv.data

/**
 * Each season number in seasons looks up its episodes by that key.
 */
data class SeriesInfo(
    val seasons: List<Int>,
    /** Episodes grouped by season number. */
    val episodes: Map<Int, List<Episode>>,
    val plot: String,
    val cast: String,
    val backdrop: String,
)
