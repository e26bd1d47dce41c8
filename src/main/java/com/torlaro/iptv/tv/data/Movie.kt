package com.torlaro.iptv.tv.data

/** Movie (VOD) row. */
data class Movie(
    val streamId: Long,
    val name: String,
    val icon: String,
    val categoryId: String,
    val ext: String,
    val rating: Double,
    val added: Long
)
