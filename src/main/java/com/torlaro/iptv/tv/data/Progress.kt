/*
 * Holds one saved playback position and derives the watched fraction from its position and
 * duration.
 */
package com.torlaro.iptv.tv.data

/**
 * A resumable playback position for a movie or a series episode.
 */
data class Progress(
    val key: String,
    val kind: String,
    val streamId: Long,
    val seriesId: Long,
    val season: Int,
    val episode: Int,
    val ext: String,
    val title: String,
    val subtitle: String,
    val image: String,
    val positionMs: Long,
    val durationMs: Long,
    val updated: Long,
) {
    /** Fraction watched, 0..1. */
    val fraction: Float
        get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    companion object {
        // The kind prefix keeps movie and episode keys apart even for equal ids: stream 42 gives
        // movie:42.
        fun movieKey(streamId: Long): String = "movie:$streamId"
        // Takes the episode id as a string, unlike movieKey.
        fun episodeKey(episodeId: String): String = "episode:$episodeId"
    }
}
