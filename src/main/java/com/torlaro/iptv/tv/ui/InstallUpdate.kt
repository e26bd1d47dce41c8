/*
 * Suspends while TvUpdates.install handles the release; being private, it can be called only from
 * within this file.
 */
package com.torlaro.iptv.tv.ui

import android.content.Context

import com.torlaro.iptv.tv.TvUpdates

/** Installs the given release. */
private suspend fun installUpdate(
    context: Context,
    release: TvUpdates.Release,
) {
    TvUpdates.install(context, release)
}
