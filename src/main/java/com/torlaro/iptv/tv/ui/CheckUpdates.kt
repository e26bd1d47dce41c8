package com.torlaro.iptv.tv.ui

import android.content.Context

import com.torlaro.iptv.tv.TvUpdates

/** Looks for a newer release now. */
internal suspend fun checkUpdates(context: Context) {
    // Suspends until TvUpdates.check returns, so call it from a coroutine.
    TvUpdates.check(context, true)
}
