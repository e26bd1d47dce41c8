/*
 * Talks to an Xtream Codes server over HTTP. It builds player_api.php query URLs with the
 * credentials and sends them through a manual redirect loop that turns 401 and 403 into
 * XtreamLoginException. Small answers (login, movie and series detail) are read whole, while the
 * large catalogue lists are streamed through a JsonReader straight into precompiled SQLite
 * inserts. loadCatalogue runs prepare, the three category reads, then channels, films and series,
 * then finish, all in one transaction, so a failure at any step commits nothing. Playback URLs are
 * built from base and the credentials, path-encoded with Uri.encode instead of the form encoding
 * used for queries.
 */
package com.torlaro.iptv.tv.data

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap

/**
 * A minimal client for the Xtream Codes API.
 * The server takes a base URL plus a username and password, and answers JSON at
 * <code>player_api.php</code>. Live playback is a single .ts or .m3u8 URL per channel; movies
 * and episodes carry their own container extension.
 *
 * The catalogue calls stream and parse rather than loading the body whole.
 */
class Xtream(server: String, private val username: String, private val password: String, private val userAgent: String) {

    val base = normalizeServer(server)

    /**
     * status is null when blank, expiresAt is null when exp_date is missing, unparseable or not
     * positive, and liveFormat is always "ts" or "m3u8".
     */
    data class Login(val status: String?, val expiresAt: Long?, val maxConnections: Int?, val liveFormat: String)

    /**
     * Credentials go into the path, so Uri.encode is used. For example, stream 42 with format "ts"
     * gives "<base>/live/<user>/<pass>/42.ts".
     */
    fun liveUrl(streamId: Long, format: String) = "$base/live/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.$format"

    /**
     * A blank extension falls back to mp4, so stream 7 with ext "" ends in "/7.mp4".
     */
    fun movieUrl(streamId: Long, ext: String) = "$base/movie/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.${ext.ifBlank { "mp4" }}"

    /**
     * episodeId is used as text, matching the string id that seriesInfo stores in Episode.
     */
    fun episodeUrl(episodeId: String, ext: String) = "$base/series/${Uri.encode(username)}/${Uri.encode(password)}/$episodeId.${ext.ifBlank { "mp4" }}"

    /** Follows up to six redirects by hand; 401 and 403 are reported as a refused login. */
    private fun open(url: String, connectTimeout: Int, readTimeout: Int): InputStream {
        // Holds the URL of the current hop, and each relative Location is resolved against it.
        var current = url
        // Each pass either returns a stream, throws, or moves current to the next hop. After six
        // redirects the loop runs out and the final throw reports too many redirects.
        repeat(6) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                // Redirects are followed here so the User-Agent and Accept headers go out on every
                // hop and the hop count stays bounded. HttpURLConnection by itself also won't
                // follow a redirect that switches between http and https.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "application/json, */*")
            }
            // Reading responseCode sends the request, and connection failures propagate as
            // IOException. On a 2xx status the connection stays open, and the caller closes the
            // returned stream through use.
            when (val code = conn.responseCode) {
                in 300..399 -> {
                    val next = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (next.isNullOrBlank()) throw IOException("The server sent an empty redirect.")
                    // Two-argument URL resolution turns a relative Location such as "/x" into a
                    // full URL on the current host.
                    current = URL(URL(current), next).toString()
                }
                401, 403 -> {
                    conn.disconnect()
                    // Reported as a login refusal, so login() passes it on unchanged instead of
                    // replacing it with the unreachable-server message.
                    throw XtreamLoginException("The server refused the login (error $code). Check the username and password.")
                }
                in 200..299 -> return conn.inputStream
                else -> {
                    conn.disconnect()
                    throw IOException("The server answered with error $code.")
                }
            }
        }
        throw IOException("The server redirected too many times.")
    }

    /**
     * Log in. Throws when the address isn't an Xtream server at all, or the credentials are
     * wrong.
     */
    fun login(): Login {
        // With no action, api() yields only the username and password query, which answers with
        // the account info.
        val body = try {
            open(api(), 15000, 20000)
                .use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: XtreamLoginException) {
            // Caught first so a refused login keeps its own message and isn't reworded as a
            // reachability error below.
            throw e
        } catch (e: IOException) {
            throw XtreamLoginException("The server couldn't be reached. Check the server address and the internet connection.")
        }
        // Both unparseable JSON and a missing user_info object end in the same
        // not-an-Xtream-server message.
        val user = try {
            JSONObject(body).optJSONObject("user_info")
                ?: throw XtreamLoginException("This doesn't look like an Xtream Codes server. Check the server address.")
        } catch (e: XtreamLoginException) {
            throw e
        } catch (e: Exception) {
            throw XtreamLoginException("This doesn't look like an Xtream Codes server. Check the server address.")
        }
        // Accepts auth as either the string "1" or the number 1.
        val auth = user.optString("auth") == "1" || user.optInt("auth", 0) == 1
        if (!auth) throw XtreamLoginException("The username or password is wrong, or the account isn't active.")

        // A missing allowed_output_formats array becomes an empty list, and liveFormat then falls
        // back to "ts".
        val formats = user.optJSONArray("allowed_output_formats")?.let { a ->
            List(a.length()) { a.optString(it) }
        } ?: emptyList()
        // liveFormat is "ts" when listed or when nothing is listed, so ["m3u8","rtmp"] gives
        // "m3u8". An exp_date of "0" or null yields a null expiresAt.
        return Login(
            status = user.optString("status").takeIf { it.isNotBlank() },
            expiresAt = user.optString("exp_date").toLongOrNull()?.takeIf { it > 0 },
            maxConnections = user.optString("max_connections").toIntOrNull(),
            liveFormat = if (formats.isEmpty() || "ts" in formats) "ts" else "m3u8"
        )
    }

    /**
     * Gets a phase label and the running row count for that phase.
     */
    fun interface Progress { fun update(phase: String, count: Int) }

    /**
     * Read the whole catalogue into the database in one transaction.
     */
    fun loadCatalogue(db: SQLiteDatabase, prepare: (SQLiteDatabase) -> Unit, finish: (SQLiteDatabase) -> Unit, progress: Progress): Triple<Int, Int, Int> {
        val start = System.currentTimeMillis()
        // All inserts share this transaction, which also keeps bulk inserts fast. Without
        // setTransactionSuccessful, endTransaction rolls everything back.
        db.beginTransaction()
        try {
            // Runs inside the transaction, so whatever prepare changes is rolled back along with
            // the rest on failure.
            prepare(db)
            progress.update("Loading categories", 0)
            readCategories(db, Kind.LIVE, "get_live_categories")
            readCategories(db, Kind.MOVIE, "get_vod_categories")
            readCategories(db, Kind.SERIES, "get_series_categories")

            // Each reader reports progress every 500 rows and again at the end.
            val live = readChannels(db) { progress.update("Loading channels", it) }
            val movies = readMovies(db) { progress.update("Loading films", it) }
            val series = readSeries(db) { progress.update("Loading series", it) }

            // The Saving count is the sum of all three totals.
            progress.update("Saving", live + movies + series)
            finish(db)
            // Reached only when every read and finish succeeded. Any exception skips it, so the
            // old catalogue stays untouched.
            db.setTransactionSuccessful()
            Log.i("TvLibrary", "Playlist loaded: $live channels, $movies films, $series series in ${System.currentTimeMillis() - start} ms")
            // Counts are objects inserted, so a duplicate id that replaces an earlier row is still
            // counted.
            return Triple(live, movies, series)
        } finally {
            db.endTransaction()
        }
    }

    private fun readCategories(db: SQLiteDatabase, kind: Kind, action: String) {
        // INSERT OR REPLACE lets a repeated key overwrite the earlier row, and position records
        // the order of the server's answer.
        val ins = db.compileStatement("INSERT OR REPLACE INTO category(kind, id, name, position) VALUES (?, ?, ?, ?)")
        var position = 0
        eachObject(api(action)) { o ->
            val id = o["category_id"] ?: return@eachObject
            ins.clearBindings(); ins.bindString(1, kind.key); ins.bindString(2, id)
            // A missing or blank name is stored as "General".
            ins.bindString(3, o["category_name"]?.takeIf { it.isNotBlank() } ?: "General")
            ins.bindLong(4, position++.toLong()); ins.executeInsert()
        }
    }

    private fun readChannels(db: SQLiteDatabase, onCount: (Int) -> Unit): Int {
        val ins = db.compileStatement("INSERT OR REPLACE INTO channel(stream_id, num, name, search, icon, category_id, position) VALUES (?, ?, ?, ?, ?, ?, ?)")
        var position = 0
        eachObject(api("get_live_streams")) { o ->
            val id = o["stream_id"]?.toLongOrNull() ?: return@eachObject
            // The search column stores the lowercased name for case-insensitive matching.
            val name = o["name"]?.takeIf { it.isNotBlank() } ?: "Channel $id"
            ins.clearBindings()
            // num is parsed as a double and then truncated, so "12.0" becomes 12 and non-numeric
            // text becomes 0.
            ins.bindLong(1, id); ins.bindLong(2, o["num"]?.toDoubleOrNull()?.toLong() ?: 0L)
            ins.bindString(3, name); ins.bindString(4, name.lowercase()); ins.bindString(5, o["stream_icon"] ?: "")
            ins.bindString(6, o["category_id"] ?: "0"); ins.bindLong(7, position++.toLong())
            ins.executeInsert()
            // position doubles as the row count. With 1234 channels, onCount fires at 500 and
            // 1000, then 1234 via the call after the loop.
            if (position % 500 == 0) onCount(position)
        }
        onCount(position)
        return position
    }

    private fun readMovies(db: SQLiteDatabase, onCount: (Int) -> Unit): Int {
        val ins = db.compileStatement("INSERT OR REPLACE INTO movie(stream_id, name, search, icon, category_id, ext, rating, added) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
        var count = 0
        eachObject(api("get_vod_streams")) { o ->
            val id = o["stream_id"]?.toLongOrNull() ?: return@eachObject
            val name = o["name"]?.takeIf { it.isNotBlank() } ?: "Film $id"
            ins.clearBindings()
            ins.bindLong(1, id); ins.bindString(2, name); ins.bindString(3, name.lowercase())
            ins.bindString(4, o["stream_icon"] ?: ""); ins.bindString(5, o["category_id"] ?: "0")
            // A blank or missing container extension is stored as mp4, the same default movieUrl
            // applies.
            ins.bindString(6, o["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4")
            ins.bindDouble(7, o["rating"]?.toDoubleOrNull() ?: 0.0)
            ins.bindLong(8, o["added"]?.toLongOrNull() ?: 0L)
            ins.executeInsert()
            // Incremented only for inserted rows, so skipped entries don't advance the progress
            // count.
            if (++count % 500 == 0) onCount(count)
        }
        onCount(count)
        return count
    }

    private fun readSeries(db: SQLiteDatabase, onCount: (Int) -> Unit): Int {
        val ins = db.compileStatement("INSERT OR REPLACE INTO series(series_id, name, search, cover, plot, genre, release, rating, category_id, added) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        var count = 0
        eachObject(api("get_series")) { o ->
            val id = o["series_id"]?.toLongOrNull() ?: return@eachObject
            val name = o["name"]?.takeIf { it.isNotBlank() } ?: "Series $id"
            ins.clearBindings()
            ins.bindLong(1, id); ins.bindString(2, name); ins.bindString(3, name.lowercase())
            ins.bindString(4, o["cover"] ?: ""); ins.bindString(5, o["plot"] ?: "")
            // releaseDate is preferred over release_date when both are present.
            ins.bindString(6, o["genre"] ?: ""); ins.bindString(7, o["releaseDate"] ?: o["release_date"] ?: "")
            ins.bindDouble(8, o["rating"]?.toDoubleOrNull() ?: 0.0)
            // last_modified fills the added column.
            ins.bindString(9, o["category_id"] ?: "0"); ins.bindLong(10, o["last_modified"]?.toLongOrNull() ?: 0L)
            ins.executeInsert()
            if (++count % 500 == 0) onCount(count)
        }
        onCount(count)
        return count
    }

    /**
     * The detail fields a catalogue row doesn't carry — plot, cast, director, a bigger poster.
     * Null when the request or the answer fails.
     */
    fun movieInfo(streamId: Long): MovieInfo? = try {
        // Any failure, including network, HTTP status or JSON errors, returns null through the
        // catch below.
        val body = open(api("get_vod_info", mapOf("vod_id" to streamId.toString())), 15000, 20000)
            .use { it.readBytes().toString(Charsets.UTF_8) }
        val info = JSONObject(body).optJSONObject("info") ?: return null
        // The release date is cut to its first four characters, so "2019-05-01" becomes "2019".
        // Backdrop accepts either an array or a plain string.
        MovieInfo(
            info.optString("plot").ifBlank { info.optString("description") },
            info.optString("cast").ifBlank { info.optString("actors") },
            info.optString("director"),
            info.optString("genre"),
            info.optString("releasedate").ifBlank { info.optString("release_date") }.take(4),
            info.optString("duration"),
            firstString(info.opt("backdrop_path")),
            info.optString("movie_image").ifBlank { info.optString("cover_big") },
        )
    } catch (e: Exception) { null }

    /**
     * The episodes arrive either as a map of season number to episode list or as an array of
     * season lists; each season's episodes are sorted by number.
     */
    fun seriesInfo(seriesId: Long): SeriesInfo {
        // Unlike movieInfo, failures here propagate to the caller. The read timeout is longer, at
        // 30 s.
        val body = open(api("get_series_info", mapOf("series_id" to seriesId.toString())), 15000, 30000)
            .use { it.readBytes().toString(Charsets.UTF_8) }
        val root = JSONObject(body)
        // Keyed by season in a sorted map, so the season list comes out in ascending order.
        val episodes = sortedMapOf<Int, MutableList<Episode>>()
        fun add(o: JSONObject, seasonHint: Int) {
            // Episodes without an id are dropped, since they couldn't be played.
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return
            val info = o.optJSONObject("info")
            // An explicit season field wins over the hint taken from the enclosing key or index.
            val season = o.optString("season").toIntOrNull() ?: seasonHint
            // A missing episode_num becomes 0, which also gives the default title "Episode 0".
            val number = o.optString("episode_num").toIntOrNull() ?: 0
            episodes.getOrPut(season) { mutableListOf() } += Episode(
                id, season, number,
                o.optString("title").ifBlank { "Episode $number" },
                o.optString("container_extension").ifBlank { "mp4" },
                info?.optString("plot") ?: "", info?.optString("movie_image") ?: "",
                info?.optString("duration_secs")?.toLongOrNull() ?: 0L
            )
        }
        when (val eps = root.opt("episodes")) {
            is JSONObject -> eps.keys().forEach { season ->
                val a = eps.optJSONArray(season) ?: return@forEach
                // A non-numeric season key gives a hint of 0.
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it, season.toIntOrNull() ?: 0) }
            }
            is JSONArray -> for (i in 0 until eps.length()) {
                val a = eps.optJSONArray(i) ?: continue
                // In the array form, index 0 is treated as season 1.
                for (j in 0 until a.length()) a.optJSONObject(j)?.let { add(it, i + 1) }
            }
        }
        // sortBy is stable, so episodes with the same number keep the server's order.
        episodes.values.forEach { it.sortBy { e -> e.number } }
        val info = root.optJSONObject("info")
        return SeriesInfo(
            episodes.keys.toList(),
            episodes,
            info?.optString("plot") ?: "",
            info?.optString("cast") ?: "",
            firstString(info?.opt("backdrop_path"))
        )
    }

    /**
     * Streams the answer — a top-level array, or an object whose values are objects — and hands
     * each object on as a flat map of its scalar fields; nested values read as null.
     */
    private fun eachObject(url: String, each: (Map<String, String?>) -> Unit) {
        // Uses a long read timeout for large lists. Both use blocks close the reader and the
        // connection stream even if a callback throws.
        open(url, 20000, 90000).use { stream ->
            JsonReader(InputStreamReader(BufferedInputStream(stream, 65536), Charsets.UTF_8)).use { r ->
                r.isLenient = true
                // Consumes exactly one object from the reader. Numbers keep their literal text
                // (12.0 stays "12.0"), booleans become "true" or "false", and nested arrays or
                // objects are skipped and stored as null.
                fun flat(): Map<String, String?> {
                    val out = HashMap<String, String?>(24)
                    r.beginObject()
                    while (r.hasNext()) {
                        val name = r.nextName()
                        out[name] = when (r.peek()) {
                            JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
                            JsonToken.BOOLEAN -> r.nextBoolean().toString()
                            JsonToken.NULL -> { r.nextNull(); null }
                            else -> { r.skipValue(); null }
                        }
                    }
                    r.endObject()
                    return out
                }
                // Any top-level value other than an array or object is skipped without invoking
                // each.
                when (r.peek()) {
                    JsonToken.BEGIN_ARRAY -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            // Non-object array elements are skipped so a stray value doesn't break
                            // the stream.
                            if (r.peek() == JsonToken.BEGIN_OBJECT) each(flat()) else r.skipValue()
                        }
                        r.endArray()
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        r.beginObject()
                        while (r.hasNext()) {
                            // The key is discarded, and only object values are handed on.
                            r.nextName()
                            if (r.peek() == JsonToken.BEGIN_OBJECT) each(flat()) else r.skipValue()
                        }
                        r.endObject()
                    }
                    else -> r.skipValue()
                }
            }
        }
    }

    /**
     * Credentials and parameter values are form-encoded, while action and parameter keys are
     * appended raw. For example, api("get_series") gives
     * "<base>/player_api.php?username=u&password=p&action=get_series".
     */
    private fun api(action: String? = null, params: Map<String, String> = emptyMap()): String {
        val sb = StringBuilder("$base/player_api.php?username=${enc(username)}&password=${enc(password)}")
        if (action != null) sb.append("&action=").append(action)
        params.forEach { (k, v) -> sb.append('&').append(k).append('=').append(enc(v)) }
        return sb.toString()
    }

    companion object {
        fun normalizeServer(input: String): String {
            var url = input.trim()
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) url = "http://$url"
            return url.trimEnd('/')
        }

        /**
         * Form encoding turns spaces into '+', which is correct in a query but not in a path.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** The first entry of an array, or the string itself; anything else gives an empty string. */
        private fun firstString(v: Any?): String = when (v) {
            is JSONArray -> if (v.length() > 0) v.optString(0) else ""
            is String -> v
            else -> ""
        }
    }
}
