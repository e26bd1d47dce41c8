package com.torlaro.iptv.tv.data

/** A single episode inside a series. */
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val ext: String,
    val plot: String,
    val image: String,
    val durationSecs: Long
)
