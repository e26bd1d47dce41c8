/*
 * A suspend wrapper over Library.refresh, so it must be called from a coroutine; it returns
 * nothing and gives all feedback through the toast.
 */
package com.torlaro.iptv.tv.ui

import android.content.Context
import android.widget.Toast

import com.torlaro.iptv.tv.data.Library

/** Refreshes the library and reports the counts or the failure in a toast. */
internal suspend fun refreshLibrary(context: Context) {
    val counts = Library.refresh()
    // counts is folded like a Result, and its success value destructures into three numbers. %,d
    // groups digits, so 12345 reads 12,345 in an English locale. A null failure message makes the
    // text end right after the full stop.
    counts.fold(
        onSuccess = { (channels, movies, series) ->
            Toast.makeText(
                context,
                "Updated: %,d channels, %,d films, %,d series"
                    .format(channels, movies, series),
                Toast.LENGTH_LONG,
            ).show()
        },
        onFailure = {
            Toast.makeText(
                context,
                "The update failed. ${it.message.orEmpty()}",
                Toast.LENGTH_LONG,
            ).show()
        },
    )
}
