package com.torlaro.iptv.tv.data

/** Category row. */
data class Category(
    val kind: Kind,
    val id: String,
    val name: String,
    val adult: Boolean,
    val locked: Boolean
)
