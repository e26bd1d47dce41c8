package com.torlaro.iptv.tv.ui

import android.content.Context

import com.torlaro.iptv.tv.TvUpdates

/** Installs the given release. */
private suspend fun installUpdate(
    context: Context,
    release: TvUpdates.Release,
) {
    // Suspends until TvUpdates.install returns; it needs a coroutine to run.
    TvUpdates.install(context, release)
}
