package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Series

/** A layer over the section: the detail of a movie or a series. */
sealed interface Detail {
    /**
     * As data classes, two details of the same movie compare equal.
     */
    data class MovieDetail(val movie: Movie) : Detail
    data class SeriesDetail(val series: Series) : Detail
}
