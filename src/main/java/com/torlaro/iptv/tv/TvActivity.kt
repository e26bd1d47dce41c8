package com.torlaro.iptv.tv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import coil.Coil
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.torlaro.iptv.PlayerActivity
import com.torlaro.iptv.tv.data.Channel
import com.torlaro.iptv.tv.data.Episode
import com.torlaro.iptv.tv.data.Kind
import com.torlaro.iptv.tv.data.Library
import com.torlaro.iptv.tv.data.Movie
import com.torlaro.iptv.tv.data.Progress
import com.torlaro.iptv.tv.data.Series
import com.torlaro.iptv.tv.data.Shelf
import com.torlaro.iptv.tv.ui.LocalNavigator
import com.torlaro.iptv.tv.ui.LocalPlayback
import com.torlaro.iptv.tv.ui.LoginScreen
import com.torlaro.iptv.tv.ui.MainShell
import com.torlaro.iptv.tv.ui.Navigator
import com.torlaro.iptv.tv.ui.Palette
import com.torlaro.iptv.tv.ui.Playback
import com.torlaro.iptv.tv.ui.TvTheme
import kotlin.math.min

/**
 * The native (Compose-for-TV) experience.
 *
 * Implements [Playback] on top of the existing [PlayerActivity]. Reads watch positions from PlayerActivity's result and writes Progress after each playback session; builds per-channel/movie/episode URLs.
 */
class TvActivity : ComponentActivity(), Playback {

    /** What's playing now, so the player result knows what to save. */
    private var playing: Progress? = null

    /**
     * Called for every player close, including live playback where nothing is saved.
     */
    private val player = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        Library.playerClosed++
        val current = playing ?: return@registerForActivityResult
        // Cleared first so one session's result is never applied to the next one.
        playing = null
        val data = res.data ?: return@registerForActivityResult  // no result data → nothing to save
        val pos = data.getLongExtra(PlayerActivity.RESULT_POSITION_MS, 0L)
        val dur = data.getLongExtra(PlayerActivity.RESULT_DURATION_MS, 0L)
        val ended = data.getBooleanExtra(PlayerActivity.RESULT_ENDED, false)

        // Not worth resuming until ~30s in (5s on a shorter title), and "finished" = flagged ended, or ~95% through.
        val resumable = if (dur > 0) min(30_000L, dur / 10).coerceAtLeast(5_000L) else 30_000L
        // With an unknown duration, only the ended flag can mark a title finished.
        val finished  = ended || (dur > 0 && pos >= dur * 0.95)
        // Between these cases, any earlier saved progress is left as it was.
        if (finished) Library.db.removeProgress(current.key)
        else if (pos >= resumable) Library.db.saveProgress(current.copy(positionMs = pos, durationMs = dur, updated = System.currentTimeMillis()))
        Library.changed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent below reads Library.account, so Library must be initialised first.
        Library.init(this)

        // Artwork loader with SVG support and a disk cache that survives restarts.
        Coil.setImageLoader(ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }              // SVG artwork
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
            .diskCache   { DiskCache.Builder().directory(cacheDir.resolve("artwork")).maxSizeBytes(200L * 1024 * 1024).build() }
            .allowRgb565(true)                                       // half the memory for posters with no alpha to lose
            .respectCacheHeaders(false)                              // cache artwork regardless of server cache headers
            .build())

        setContent {
            TvTheme {
                val nav = remember { Navigator() }
                CompositionLocalProvider(LocalNavigator provides nav, LocalPlayback provides this) {
                    Box(Modifier.fillMaxSize().background(Palette.ground)) {
                        if (Library.account == null) LoginScreen()
                        else {
                            MainShell()
                            BackHandler { if (!nav.back()) finish() }   // back walks the stack; at the root Back closes the activity
                        }
                    }
                }
            }
        }
    }

    /**
     * configure runs after the common extras, so it can add extras or replace them.
     */
    private fun start(url: String, title: String, subtitle: String, fromMs: Long, configure: (Intent) -> Unit = {}) {
        val i = Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, url).putExtra(PlayerActivity.EXTRA_TITLE, title)
            .putExtra(PlayerActivity.EXTRA_SUBTITLE, subtitle).putExtra(PlayerActivity.EXTRA_START_MS, fromMs)
            .putExtra(PlayerActivity.EXTRA_USER_AGENT, Library.userAgent)
        configure(i)
        player.launch(i)
    }

    override fun playChannel(channel: Channel, shelf: Shelf) {
        val acct = Library.account ?: return
        // With playing null, the result callback returns before saving anything.
        playing = null   // live streams have no resume position to save
        // Channel-UP/DOWN steps across the shelf's own list (hidden categories excluded); only passed for 2..20000 channels.
        val ids = Library.db.channelIds(shelf, Library.hiddenCategoryIds(Kind.LIVE))
        val fallback = if (acct.liveFormat == "ts") "m3u8" else "ts"   // the other container, as the player's fallback
        start(Library.liveUrl(channel.streamId), channel.name, if (channel.num > 0) "Channel ${channel.num}" else "", 0L) {
            it.putExtra(PlayerActivity.EXTRA_LIVE, true)
            it.putExtra(PlayerActivity.EXTRA_FALLBACK_URL, Library.liveUrl(channel.streamId, fallback))
            // A single channel has nothing to step to, and the cap keeps the id array in the
            // Intent bounded. If the channel is missing from the list, indexOf gives -1, which is
            // clamped to the first entry.
            if (ids.size in 2..20000) { it.putExtra(PlayerActivity.EXTRA_CHANNEL_IDS, ids); it.putExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, ids.indexOf(channel.streamId).coerceAtLeast(0)) }
        }
    }

    override fun playMovie(movie: Movie, fromMs: Long) {
        // Position starts at fromMs. Duration and updated stay 0 until the player result fills
        // them in.
        playing = Progress(Progress.movieKey(movie.streamId), "movie", movie.streamId, 0L, 0, 0, movie.ext, movie.name, "", movie.icon, fromMs, 0L, 0L)
        start(Library.movieUrl(movie), movie.name, "", fromMs)
    }

    override fun playEpisode(series: Series, episode: Episode, fromMs: Long) {
        val subtitle = "Season ${episode.season} · Episode ${episode.number}" + if (episode.title.isNotBlank()) " · ${episode.title}" else ""
        // The saved subtitle uses the short "S1 E2" form rather than the longer on-screen
        // subtitle. Artwork falls back to the series cover when the episode image is blank.
        playing = Progress(Progress.episodeKey(episode.id), "episode", 0L, series.seriesId, episode.season, episode.number, episode.ext, series.name, "S${episode.season} E${episode.number}" + if (episode.title.isNotBlank()) " · ${episode.title}" else "", episode.image.ifBlank { series.cover }, fromMs, 0L, 0L)
        start(Library.episodeUrl(episode), series.name, subtitle, fromMs)
    }

    /**
     * Keep-watching card - resume exactly where [progress] stopped, rebuilding the stream URL from the saved kind, key and container.
     */
    override fun resume(progress: Progress) {
        val xt = Library.xtream()
        // Any kind other than "movie" is treated as an episode. removePrefix leaves a key without
        // the prefix unchanged.
        val url = if (progress.kind == "movie") xt.movieUrl(progress.streamId, progress.ext)
                  else xt.episodeUrl(progress.key.removePrefix("episode:"), progress.ext)
        // The result then overwrites this same key, not a new entry.
        playing = progress
        start(url, progress.title, progress.subtitle, progress.positionMs)
    }
}
