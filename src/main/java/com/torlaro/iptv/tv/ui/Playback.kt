/*
 * Declares the calls a player must support: starting a channel, film or series episode, or
 * resuming a saved Progress entry.
 */
package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Episode
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.Shelf

interface Playback {
    /**
     * Only this call takes a Shelf alongside its item.
     */
    fun playChannel(channel: Channel, shelf: Shelf)
    fun playMovie(movie: Movie, fromMs: Long)
    fun playEpisode(series: Series, episode: Episode, fromMs: Long)
    fun resume(progress: Progress)
}
