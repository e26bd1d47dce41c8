/*
 * Fetches one series' stored progress entries from the library database, keyed by its series id.
 */
package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series

internal class SeriesProgressLoader(private val series: Series) {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend operator fun invoke(): List<Progress> = Library.db.seriesProgress(series.seriesId)
}
