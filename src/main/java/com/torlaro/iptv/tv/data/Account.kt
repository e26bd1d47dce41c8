package com.torlaro.iptv.tv.data

/** An account the app signs in with, plus its last known status. */
data class Account(
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    val liveFormat: String,
    val status: String?,
    val expiresAt: Long?,
    val maxConnections: Int?,
    val lastRefreshed: Long
)
