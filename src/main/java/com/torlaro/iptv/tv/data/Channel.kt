package com.torlaro.iptv.tv.data

/** Live channel row. */
data class Channel(
    val streamId: Long,
    val num: Int,
    val name: String,
    val icon: String,
    val categoryId: String
)
