/*
 * Stores an IPTV catalogue (categories, live channels, movies, series) in SQLite, along with user
 * data: favorites, playback progress and locked categories. The browsing queries share one WHERE
 * builder, which combines a shelf filter with exclusion of hidden categories. Search builds its
 * own LIKE clause and reuses the same exclusion. Rows are turned into model objects by private
 * cursor mappers. The channel, movie and series mappers read columns by position, so every SELECT
 * feeding them must list columns in the same order. The catalogue indexes are defined once, so
 * they can be dropped and recreated as a set.
 */
package com.torlaro.iptv.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local catalogue + user data. */
class LibraryDb(context: Context) : SQLiteOpenHelper(context, "tv-library.db", null, 1) {

    /**
     * This runs in the constructor, before any readableDatabase or writableDatabase call opens the
     * file, so the journal mode is in place from the first connection.
     */
    init {
        // WAL lets reads proceed while another connection writes.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The key is (kind, id), so the same category id can exist once for each kind. The
        // position column keeps the order that categories() returns.
        db.execSQL("CREATE TABLE category(kind TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, position INTEGER NOT NULL, PRIMARY KEY(kind, id))")
        // Channels have no unique num, so position is the tie-breaker that gives a fixed order for
        // paging.
        db.execSQL("CREATE TABLE channel(stream_id INTEGER PRIMARY KEY, num INTEGER NOT NULL, name TEXT NOT NULL, search TEXT NOT NULL, icon TEXT NOT NULL, category_id TEXT NOT NULL, position INTEGER NOT NULL)")
        // search is the column that is LIKE-matched and sorted on, instead of name. added drives
        // the NEWEST sort order.
        db.execSQL("CREATE TABLE movie(stream_id INTEGER PRIMARY KEY, name TEXT NOT NULL, search TEXT NOT NULL, icon TEXT NOT NULL, category_id TEXT NOT NULL, ext TEXT NOT NULL, rating REAL NOT NULL, added INTEGER NOT NULL)")
        // Series use series_id as their key. For series, the favorites subquery and lookups
        // compare against this column, not stream_id.
        db.execSQL("CREATE TABLE series(series_id INTEGER PRIMARY KEY, name TEXT NOT NULL, search TEXT NOT NULL, cover TEXT NOT NULL, plot TEXT NOT NULL, genre TEXT NOT NULL, release TEXT NOT NULL, rating REAL NOT NULL, category_id TEXT NOT NULL, added INTEGER NOT NULL)")
        createCatalogueIndexes(db)
        // item_id holds a stream_id or a series_id depending on kind. The composite key allows one
        // favorite row per item per kind.
        db.execSQL("CREATE TABLE favorite(kind TEXT NOT NULL, item_id INTEGER NOT NULL, added INTEGER NOT NULL, PRIMARY KEY(kind, item_id))")
        // key is the only unique column, so saveProgress replaces the whole row for a repeated
        // key. series_id and season/episode only have meaning for episode rows.
        db.execSQL("CREATE TABLE progress(key TEXT PRIMARY KEY, kind TEXT NOT NULL, stream_id INTEGER NOT NULL, series_id INTEGER NOT NULL, season INTEGER NOT NULL, episode INTEGER NOT NULL, ext TEXT NOT NULL, title TEXT NOT NULL, subtitle TEXT NOT NULL, image TEXT NOT NULL, position INTEGER NOT NULL, duration INTEGER NOT NULL, updated INTEGER NOT NULL)")
        // This index serves the per-series lookups in the continueWatching subquery and in
        // seriesProgress.
        db.execSQL("CREATE INDEX progress_series ON progress(series_id)")
        db.execSQL("CREATE TABLE lock(kind TEXT NOT NULL, category_id TEXT NOT NULL, PRIMARY KEY(kind, category_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Each entry is the text after "CREATE INDEX": the index name, then the table and columns.
     * dropCatalogueIndexes relies on the name being the first word.
     */
    private val catalogueIndexes = listOf(
        "channel_category ON channel(category_id, num, position)",
        "channel_order ON channel(num, position)",
        "movie_category_name ON movie(category_id, search)",
        "movie_category_added ON movie(category_id, added)",
        "movie_name ON movie(search)",
        "movie_added ON movie(added)",
        "series_category_name ON series(category_id, search)",
        "series_category_added ON series(category_id, added)",
        "series_name ON series(search)",
        "series_added ON series(added)",
    )

    /** Drop the catalogue indexes. */
    fun dropCatalogueIndexes(db: SQLiteDatabase) {
        // For "channel_category ON channel(...)", substringBefore(' ') gives "channel_category".
        // IF EXISTS makes repeated drops harmless.
        catalogueIndexes.forEach { db.execSQL("DROP INDEX IF EXISTS ${it.substringBefore(' ')}") }
    }

    /** Create the catalogue indexes if missing. */
    fun createCatalogueIndexes(db: SQLiteDatabase) {
        // IF NOT EXISTS lets onCreate and later calls share this method without failing when an
        // index already exists.
        catalogueIndexes.forEach { db.execSQL("CREATE INDEX IF NOT EXISTS $it") }
    }

    /** Wipe catalogue rows only — favorites, progress and locks are kept. */
    fun clearCatalogue(db: SQLiteDatabase = writableDatabase) {
        // A null where clause deletes every row. This method opens no transaction itself, so
        // atomicity depends on the caller wrapping it, as clearAll does.
        db.delete("category", null, null)
        db.delete("channel", null, null)
        db.delete("movie", null, null)
        db.delete("series", null, null)
    }

    /** Wipe everything. */
    fun clearAll() {
        // All seven deletes run in one transaction. If any delete throws, endTransaction runs
        // without setTransactionSuccessful and every table is rolled back.
        writableDatabase.let {
            it.beginTransaction()
            try {
                clearCatalogue(it)
                it.delete("favorite", null, null)
                it.delete("progress", null, null)
                it.delete("lock", null, null)
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()
            }
        }
    }

    // Categories

    fun categories(kind: Kind): List<Pair<String, String>> =
        readableDatabase.rawQuery(
            "SELECT id, name FROM category WHERE kind = ? ORDER BY position",
            arrayOf(kind.key),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    // Locked categories

    fun lockedCategoryIds(kind: Kind): Set<String> =
        readableDatabase.rawQuery("SELECT category_id FROM lock WHERE kind = ?", arrayOf(kind.key))
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * CONFLICT_IGNORE makes locking an already locked category a no-op. Unlocking a category that
     * is not locked simply deletes zero rows.
     */
    fun setCategoryLocked(kind: Kind, categoryId: String, locked: Boolean) {
        if (locked) {
            writableDatabase.insertWithOnConflict(
                "lock",
                null,
                ContentValues().apply {
                    put("kind", kind.key)
                    put("category_id", categoryId)
                },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        } else {
            writableDatabase.delete(
                "lock",
                "kind = ? AND category_id = ?",
                arrayOf(kind.key, categoryId),
            )
        }
    }

    // Browsing

    private class Where(val sql: String, val args: Array<String>)

    /**
     * Builds the WHERE text and bound arguments shared by count, channels, channelIds, movies and
     * series. For example, MOVIE, Favorites and hidden {"3","7"} give "WHERE stream_id IN (SELECT
     * item_id FROM favorite WHERE kind = ?) AND category_id NOT IN (?,?)" with args [kind.key,
     * "3", "7"].
     */
    private fun where(kind: Kind, shelf: Shelf, hidden: Set<String>): Where {
        /**
         * The favorites subquery must compare against the primary key of the table being browsed,
         * which differs for series.
         */
        val idColumn = when (kind) {
            Kind.LIVE, Kind.MOVIE -> "stream_id"
            Kind.SERIES -> "series_id"
        }
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        when (shelf) {
            is Shelf.All -> Unit
            is Shelf.Favorites -> {
                clauses += "$idColumn IN (SELECT item_id FROM favorite WHERE kind = ?)"
                args += kind.key
            }
            is Shelf.InCategory -> {
                clauses += "category_id = ?"
                args += shelf.categoryId
            }
        }
        if (hidden.isNotEmpty()) {
            // One placeholder is added per hidden id. The ids are appended after any shelf
            // argument, so argument order matches placeholder order.
            clauses += "category_id NOT IN (" + hidden.joinToString(",") { "?" } + ")"
            args += hidden
        }
        /**
         * With the All shelf and nothing hidden there are no clauses, and the query runs with no
         * WHERE at all.
         */
        val sql = if (clauses.isEmpty()) "" else "WHERE " + clauses.joinToString(" AND ")
        return Where(sql, args.toTypedArray())
    }

    /**
     * Table names cannot be bound parameters, so they are interpolated. The value comes only from
     * this fixed mapping.
     */
    private fun table(kind: Kind) = when (kind) {
        Kind.LIVE -> "channel"
        Kind.MOVIE -> "movie"
        Kind.SERIES -> "series"
    }

    /**
     * COUNT(*) always yields one row. The 0 fallback covers only a cursor that unexpectedly has no
     * row.
     */
    fun count(kind: Kind, shelf: Shelf, hidden: Set<String>): Int {
        val w = where(kind, shelf, hidden)
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM ${table(kind)} ${w.sql}",
            w.args,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /** Item count per category id. */
    fun countsByCategory(kind: Kind): Map<String, Int> =
        readableDatabase.rawQuery(
            "SELECT category_id, COUNT(*) FROM ${table(kind)} GROUP BY category_id",
            null,
        ).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }

    /**
     * Paging uses LIMIT/OFFSET over the same num, position order as channelIds, so a page lines up
     * with its slice of the id array.
     */
    fun channels(shelf: Shelf, hidden: Set<String>, offset: Int, limit: Int): List<Channel> {
        val w = where(Kind.LIVE, shelf, hidden)
        return readableDatabase.rawQuery(
            "SELECT stream_id, num, name, icon, category_id FROM channel ${w.sql} ORDER BY num, position LIMIT $limit OFFSET $offset",
            w.args,
        ).use { c -> buildList { while (c.moveToNext()) add(channel(c)) } }
    }

    /**
     * The array is sized from the cursor's row count. Each initializer call advances the cursor
     * one row, so element i is the i-th row in query order.
     */
    fun channelIds(shelf: Shelf, hidden: Set<String>): LongArray {
        val w = where(Kind.LIVE, shelf, hidden)
        return readableDatabase.rawQuery(
            "SELECT stream_id FROM channel ${w.sql} ORDER BY num, position",
            w.args,
        ).use { c -> LongArray(c.count) { c.moveToNext(); c.getLong(0) } }
    }

    fun movies(shelf: Shelf, sort: SortOrder, hidden: Set<String>, offset: Int, limit: Int): List<Movie> {
        val w = where(Kind.MOVIE, shelf, hidden)
        // NEWEST sorts by added descending and breaks ties alphabetically by search. Any other
        // order is alphabetical by search alone.
        val order = if (sort == SortOrder.NEWEST) "added DESC, search" else "search"
        return readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, category_id, ext, rating, added FROM movie ${w.sql} ORDER BY $order LIMIT $limit OFFSET $offset",
            w.args,
        ).use { c -> buildList { while (c.moveToNext()) add(movie(c)) } }
    }

    fun series(shelf: Shelf, sort: SortOrder, hidden: Set<String>, offset: Int, limit: Int): List<Series> {
        val w = where(Kind.SERIES, shelf, hidden)
        // Same ordering rule as movies, applied to the series table's own added and search
        // columns.
        val order = if (sort == SortOrder.NEWEST) "added DESC, search" else "search"
        return readableDatabase.rawQuery(
            "SELECT series_id, name, cover, plot, genre, release, rating, category_id FROM series ${w.sql} ORDER BY $order LIMIT $limit OFFSET $offset",
            w.args,
        ).use { c -> buildList { while (c.moveToNext()) add(series(c)) } }
    }

    /**
     * Backslashes are escaped first so the escapes added for % and _ are not doubled. Query
     * "50%_Off" becomes "%50\%\_off%", matching that literal text anywhere in search.
     */
    private fun searchWhere(query: String, hidden: Set<String>): Pair<String, Array<String>> {
        // Escape LIKE metacharacters so titles containing % or _ are matched literally.
        val pattern = "%" + query.lowercase()
            .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // In the Kotlin source "\\" is a single backslash, so the SQL reads ESCAPE '\', matching
        // the escapes added to the pattern.
        var sql = "WHERE search LIKE ? ESCAPE '\\'"
        val args = ArrayList<String>().apply { add(pattern) }
        if (hidden.isNotEmpty()) {
            // The same hidden-category exclusion as where(), with ids bound after the pattern
            // argument.
            sql += " AND category_id NOT IN (" + hidden.joinToString(",") { "?" } + ")"
            args += hidden
        }
        return sql to args.toTypedArray()
    }

    /**
     * Search results for channels are ordered by num only, without position, and are capped at
     * limit with no offset.
     */
    fun searchChannels(query: String, hidden: Set<String>, limit: Int): List<Channel> {
        val (w, args) = searchWhere(query, hidden)
        return readableDatabase.rawQuery(
            "SELECT stream_id, num, name, icon, category_id FROM channel $w ORDER BY num LIMIT $limit",
            args,
        ).use { c -> buildList { while (c.moveToNext()) add(channel(c)) } }
    }

    fun searchMovies(query: String, hidden: Set<String>, limit: Int): List<Movie> {
        val (w, args) = searchWhere(query, hidden)
        return readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, category_id, ext, rating, added FROM movie $w ORDER BY search LIMIT $limit",
            args,
        ).use { c -> buildList { while (c.moveToNext()) add(movie(c)) } }
    }

    fun searchSeries(query: String, hidden: Set<String>, limit: Int): List<Series> {
        val (w, args) = searchWhere(query, hidden)
        return readableDatabase.rawQuery(
            "SELECT series_id, name, cover, plot, genre, release, rating, category_id FROM series $w ORDER BY search LIMIT $limit",
            args,
        ).use { c -> buildList { while (c.moveToNext()) add(series(c)) } }
    }

    /**
     * Looks up by primary key, so at most one row. Returns null when the id is not in the
     * catalogue.
     */
    fun channel(streamId: Long): Channel? =
        readableDatabase.rawQuery(
            "SELECT stream_id, num, name, icon, category_id FROM channel WHERE stream_id = ?",
            arrayOf(streamId.toString()),
        ).use { c -> if (c.moveToFirst()) channel(c) else null }

    /**
     * Returns null when no movie has this stream_id, for example after clearCatalogue.
     */
    fun movie(streamId: Long): Movie? =
        readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, category_id, ext, rating, added FROM movie WHERE stream_id = ?",
            arrayOf(streamId.toString()),
        ).use { c -> if (c.moveToFirst()) movie(c) else null }

    /**
     * Uses the series mapper's column order. Returns null when the series id is absent.
     */
    fun series(seriesId: Long): Series? =
        readableDatabase.rawQuery(
            "SELECT series_id, name, cover, plot, genre, release, rating, category_id FROM series WHERE series_id = ?",
            arrayOf(seriesId.toString()),
        ).use { c -> if (c.moveToFirst()) series(c) else null }

    // Favorites

    fun isFavorite(kind: Kind, id: Long): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM favorite WHERE kind = ? AND item_id = ?",
            arrayOf(kind.key, id.toString()),
        ).use { it.moveToFirst() }

    /**
     * Returns the new state: false after removing an existing favorite, true after adding one. The
     * check and the write are separate statements.
     */
    fun toggleFavorite(kind: Kind, id: Long): Boolean {
        val db = writableDatabase
        return if (isFavorite(kind, id)) {
            db.delete("favorite", "kind = ? AND item_id = ?", arrayOf(kind.key, id.toString()))
            false
        } else {
            db.insertWithOnConflict(
                "favorite", null,
                ContentValues().apply {
                    // added stores the current time in milliseconds.
                    put("kind", kind.key); put("item_id", id); put("added", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            true
        }
    }

    fun favoriteIds(kind: Kind): Set<Long> =
        readableDatabase.rawQuery("SELECT item_id FROM favorite WHERE kind = ?", arrayOf(kind.key))
            .use { c -> buildSet { while (c.moveToNext()) add(c.getLong(0)) } }

    // Continue watching

    fun saveProgress(p: Progress) {
        // CONFLICT_REPLACE deletes any row with the same key and inserts this one, so each key
        // keeps only its latest resume point.
        writableDatabase.insertWithOnConflict(
            "progress", null,
            ContentValues().apply {
                put("key", p.key); put("kind", p.kind); put("stream_id", p.streamId)
                put("series_id", p.seriesId); put("season", p.season); put("episode", p.episode)
                put("ext", p.ext); put("title", p.title); put("subtitle", p.subtitle)
                put("image", p.image); put("position", p.positionMs); put("duration", p.durationMs)
                put("updated", p.updated)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Deleting a key that has no row is a no-op.
     */
    fun removeProgress(key: String) {
        writableDatabase.delete("progress", "key = ?", arrayOf(key))
    }

    /**
     * SELECT * is mapped by column name in progress(Cursor), so column order in the table does not
     * matter here.
     */
    fun progress(key: String): Progress? =
        readableDatabase.rawQuery("SELECT * FROM progress WHERE key = ?", arrayOf(key))
            .use { c -> if (c.moveToFirst()) progress(c) else null }

    /** Most recent resumable items: every movie, every series' latest episode. */
    fun continueWatching(limit: Int): List<Progress> =
        readableDatabase.rawQuery(
            "SELECT * FROM progress p " +
                "WHERE p.kind = 'movie' OR p.updated = (SELECT MAX(updated) FROM progress q WHERE q.series_id = p.series_id AND q.kind = 'episode') " +
                "ORDER BY updated DESC LIMIT $limit",
            null,
        ).use { c -> buildList { while (c.moveToNext()) add(progress(c)) } }

    /** Resume points for a single series, newest first. */
    fun seriesProgress(seriesId: Long): List<Progress> =
        readableDatabase.rawQuery(
            "SELECT * FROM progress WHERE series_id = ? AND kind = 'episode' ORDER BY updated DESC",
            arrayOf(seriesId.toString()),
        ).use { c -> buildList { while (c.moveToNext()) add(progress(c)) } }

    // Mapping

    private fun channel(c: Cursor) = Channel(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4))

    /**
     * Indices 0 to 6 must match stream_id, name, icon, category_id, ext, rating, added as listed
     * in every movie SELECT.
     */
    private fun movie(c: Cursor) =
        Movie(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getDouble(5), c.getLong(6))

    /**
     * Indices 0 to 7 follow series_id, name, cover, plot, genre, release, rating, category_id.
     * Changing any series SELECT's column list breaks this mapping.
     */
    private fun series(c: Cursor) =
        Series(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6), c.getString(7))

    /**
     * Columns are looked up by name because the callers use SELECT *. getColumnIndexOrThrow fails
     * loudly if a column is missing.
     */
    private fun progress(c: Cursor) = Progress(
        key = c.getString(c.getColumnIndexOrThrow("key")),
        kind = c.getString(c.getColumnIndexOrThrow("kind")),
        streamId = c.getLong(c.getColumnIndexOrThrow("stream_id")),
        seriesId = c.getLong(c.getColumnIndexOrThrow("series_id")),
        season = c.getInt(c.getColumnIndexOrThrow("season")),
        episode = c.getInt(c.getColumnIndexOrThrow("episode")),
        ext = c.getString(c.getColumnIndexOrThrow("ext")),
        title = c.getString(c.getColumnIndexOrThrow("title")),
        subtitle = c.getString(c.getColumnIndexOrThrow("subtitle")),
        image = c.getString(c.getColumnIndexOrThrow("image")),
        positionMs = c.getLong(c.getColumnIndexOrThrow("position")),
        durationMs = c.getLong(c.getColumnIndexOrThrow("duration")),
        updated = c.getLong(c.getColumnIndexOrThrow("updated")),
    )
}
