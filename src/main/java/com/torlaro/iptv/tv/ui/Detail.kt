package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Series

/** Una capa encima de la sección: el detail de una película o una serie. */
sealed interface Detail {
    /**
     * As data classes, two details of the same movie compare equal.
     */
    data class MovieDetail(val movie: Movie) : Detail
    data class SeriesDetail(val series: Series) : Detail
}
