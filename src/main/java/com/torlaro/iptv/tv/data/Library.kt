/*
 * Keeps the signed-in Xtream account, the local catalogue database and parental-control settings
 * for the whole process, and exposes them as Compose state so screens redraw on change. init must
 * run first, because the database, preferences and context are assigned only there. Account fields
 * and settings live in SharedPreferences, while catalogue rows go through LibraryDb. addPlaylist
 * and refresh follow the same path: login, a full catalogue load into the writable database,
 * saving the account, then a bump of version on the main thread. Category lists combine the
 * database's names with the PIN, adult-name and manual-lock rules.
 */
package com.torlaro.iptv.tv.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Singleton holding the account, the catalogue database, parental-control state,
 * and the daily-refresh logic. One instance per process, lives as long as the app.
 *
 * A "revision" counter ([version]) bumps on every catalogue/account/settings change.
 */
object Library {
    /**
     * Assigned only in init; reading it before init throws because it is lateinit.
     */
    lateinit var db: LibraryDb
        private set
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    var version by mutableIntStateOf(0)
        private set
    var account by mutableStateOf<Account?>(null)
        private set
    var playerClosed by mutableIntStateOf(0)
    /** True once a PIN has been entered successfully this session. */
    var unlocked by mutableStateOf(false)
    /** Non-null while a refresh is running (one-line status text). */
    var refreshing by mutableStateOf<String?>(null)
        internal set

    fun init(context: Context) {
        // Repeated calls return here, so the first context given wins and the saved account is
        // read only once.
        if (this::app.isInitialized) return
        app = context.applicationContext
        db = LibraryDb(app)
        prefs = app.getSharedPreferences("tv-library", Context.MODE_PRIVATE)
        account = readAccount()
    }

    fun changed() {
        version++
    }

    // ── Account ────────────────────────────────────────────────────────────

    private fun readAccount(): Account? {
        // A missing server means no account at all. Zero stored for expiresAt or maxConnections
        // reads back as null, matching how saveAccount writes null as 0.
        val server = prefs.getString("server", null) ?: return null
        return Account(
            name = prefs.getString("name", null) ?: "My playlist",
            server = server,
            username = prefs.getString("username", "")!!,
            password = prefs.getString("password", "")!!,
            liveFormat = prefs.getString("liveFormat", "ts")!!,
            status = prefs.getString("status", null),
            expiresAt = prefs.getLong("expiresAt", 0).takeIf { it > 0 },
            maxConnections = prefs.getInt("maxConnections", 0).takeIf { it > 0 },
            lastRefreshed = prefs.getLong("lastRefreshed", 0),
        )
    }

    internal fun saveAccount(a: Account) {
        prefs.edit()
            .putString("name", a.name)
            .putString("server", a.server)
            .putString("username", a.username)
            .putString("password", a.password)
            .putString("liveFormat", a.liveFormat)
            .putString("status", a.status)
            .putLong("expiresAt", a.expiresAt ?: 0)
            .putInt("maxConnections", a.maxConnections ?: 0)
            .putLong("lastRefreshed", a.lastRefreshed)
            .apply()
        account = a
    }

    /**
     * The default argument uses account!!, so calls without an argument need a signed-in account
     * or throw.
     */
    fun xtream(a: Account = account!!) = Xtream(a.server, a.username, a.password, userAgent)

    /** Login + full catalogue load + account save. */
    suspend fun addPlaylist(
        name: String,
        server: String,
        username: String,
        password: String,
        progress: Xtream.Progress,
    ): Triple<Int, Int, Int> = withContext(Dispatchers.IO) {
        // Credentials are trimmed once here and the same trimmed values are saved below. A failing
        // login throws before the catalogue load starts and before any account is saved.
        val x = Xtream(server, username.trim(), password.trim(), userAgent)
        progress.update("Signing in", 0)
        val login = x.login()
        // The loader is given the clearing step and the index builder to run on this same writable
        // database.
        val counts = x.loadCatalogue(db.writableDatabase, ::prepareLoad, db::createCatalogueIndexes, progress)
        saveAccount(
            Account(
                name = name.trim().ifBlank { "My playlist" },
                server = x.base,
                username = username.trim(),
                password = password.trim(),
                liveFormat = login.liveFormat,
                status = login.status,
                expiresAt = login.expiresAt,
                maxConnections = login.maxConnections,
                lastRefreshed = System.currentTimeMillis(),
            ),
        )
        // version is Compose state, so it is bumped on the main thread rather than on the IO
        // thread.
        withContext(Dispatchers.Main) { changed() }
        counts
    }

    /**
     * Rebuild the catalogue in place.
     */
    suspend fun refresh(): Result<Triple<Int, Int, Int>> = withContext(Dispatchers.IO) {
        // With no account this fails before claiming the refreshing status, so the finally block
        // leaves it alone.
        val a = account ?: return@withContext Result.failure(IllegalStateException("No playlist"))
        // Compose state is written on the main thread, so the status is checked and set there in
        // one step before any network work starts: of two refreshes started together, one runs.
        var owned = false
        try {
            withContext(Dispatchers.Main) { if (refreshing == null) { refreshing = "Updating playlist"; owned = true } }
            if (!owned) return@withContext Result.failure(IllegalStateException("Already updating"))
            val x = xtream(a)
            val login = x.login()
            // The status shows the phase and, once there is a count, the count with grouping; for
            // example, phase "Loading" with n = 12345 gives "Loading · 12,345" in an English
            // locale.
            val counts = x.loadCatalogue(db.writableDatabase, ::prepareLoad, db::createCatalogueIndexes) { phase, n ->
                refreshing = if (n > 0) "$phase · ${"%,d".format(n)}" else phase
            }
            // copy keeps the name, server and credentials and replaces only what the fresh login
            // reports.
            saveAccount(
                a.copy(
                    liveFormat = login.liveFormat,
                    status = login.status,
                    expiresAt = login.expiresAt,
                    maxConnections = login.maxConnections,
                    lastRefreshed = System.currentTimeMillis(),
                ),
            )
            withContext(Dispatchers.Main) { changed() }
            Result.success(counts)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Cleared on success, failure and cancellation alike (NonCancellable: for a cancelled
            // caller the switch would throw first); else every later call says "Already updating".
            if (owned) withContext(NonCancellable + Dispatchers.Main) { refreshing = null }
        }
    }

    /**
     * Empties the catalogue tables and then drops their indexes on the database the loader is
     * writing to.
     */
    internal fun prepareLoad(target: SQLiteDatabase) {
        db.clearCatalogue(target)
        db.dropCatalogueIndexes(target)
    }

    fun setLiveFormat(format: String) {
        val a = account ?: return
        // Saves only on a real change, so picking the current format writes nothing and leaves
        // account untouched.
        if (a.liveFormat != format) saveAccount(a.copy(liveFormat = format))
    }

    fun signOut() {
        db.clearAll()
        // Clearing every preference also removes the PIN hash and both lock flags, so the next
        // account starts with lockAdult true and hideLocked false.
        prefs.edit().clear().apply()
        account = null
        unlocked = false
        changed()
    }

    /** Stream URLs for the current account. */
    fun liveUrl(streamId: Long, format: String = account?.liveFormat ?: "ts") =
        xtream().liveUrl(streamId, format)
    fun movieUrl(m: Movie) = xtream().movieUrl(m.streamId, m.ext)
    fun episodeUrl(e: Episode) = xtream().episodeUrl(e.id, e.ext)

    // ── Parental control ───────────────────────────────────────────────────

    fun checkPin(pin: String): Boolean = prefs.getString("pinHash", null) == hash(pin)
    // hasPin, lockAdult and hideLocked read version, so the Settings rows that show them follow
    // their changes (the preferences are not state).
    val hasPin: Boolean get() = version.let { prefs.contains("pinHash") }

    /**
     * Null removes the PIN; hasPin then reads false, so categories locks nothing and
     * hiddenCategoryIds returns an empty set.
     */
    fun setPin(pin: String?) {
        if (pin == null) prefs.edit().remove("pinHash").apply()
        else prefs.edit().putString("pinHash", hash(pin)).apply()
        changed()
    }

    /**
     * Defaults to true, so once a PIN is set, adult-looking categories are locked unless this is
     * turned off.
     */
    var lockAdult: Boolean
        get() = version.let { prefs.getBoolean("lockAdult", true) }
        set(v) {
            prefs.edit().putBoolean("lockAdult", v).apply()
            changed()
        }

    /** Locked categories are dropped from lists entirely until a session unlock. */
    var hideLocked: Boolean
        get() = version.let { prefs.getBoolean("hideLocked", false) }
        set(v) {
            prefs.edit().putBoolean("hideLocked", v).apply()
            changed()
        }

    /**
     * Stores the PIN as 64 lowercase hex characters of a prefixed SHA-256 digest. With no stored
     * hash, checkPin compares null to a string and so always fails.
     */
    private fun hash(pin: String) = java.security.MessageDigest.getInstance("SHA-256")
        .digest("omni-tv:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    fun setLocked(cat: Category, locked: Boolean) {
        db.setCategoryLocked(cat.kind, cat.id, locked)
        changed()
    }

    fun categories(kind: Kind): List<Category> {
        val manual = db.lockedCategoryIds(kind)
        return db.categories(kind)
            .map { (id, name) ->
                val adult = isAdult(name)
                // A category is locked only while a PIN exists; for example, with a PIN and
                // lockAdult on, "XXX Movies" is adult and therefore locked. Sorting then puts
                // non-adult categories first, each group ordered by name ignoring case.
                Category(kind, id, name, adult, locked = hasPin && ((lockAdult && adult) || id in manual))
            }
            .let { if (hideLocked && !unlocked) it.filter { c -> !c.locked } else it }
            .sortedWith(compareBy<Category> { it.adult }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    /** Ids of locked categories while a PIN is set and the session is locked. */
    fun hiddenCategoryIds(kind: Kind): Set<String> {
        // Applies the same lock rule as categories, but hides nothing once the session is unlocked
        // or when no PIN is set.
        if (!hasPin || unlocked) return emptySet()
        val manual = db.lockedCategoryIds(kind)
        return db.categories(kind).filter { (id, name) ->
            (lockAdult && isAdult(name)) || id in manual
        }.map { it.first }.toSet()
    }

    /**
     * The patterns are compiled once and ignore case. Word boundaries keep "adult" from matching
     * inside "adulthood", while "porn" and "erotic" have no closing boundary, so longer words that
     * start with them also match.
     */
    private val adultPatterns = listOf(
        "\\bxxx\\b", "\\badult\\b", "\\b18\\+", "\\+18\\b", "\\bporn", "\\berotic", "\\bnsfw\\b",
        "\\bfor adults\\b", "\\bhentai\\b", "\\bsex\\b", "\\bred light\\b", "\\bplayboy\\b",
        "\\bhustler\\b", "\\bbrazzers\\b", "\\bpenthouse\\b", "\\bdorcel\\b", "\\bvivid\\b",
        "\\bbabes\\b", "\\bsensual\\b", "\\bprv\\b", "\\[18\\+\\]", "\\(18\\+\\)",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * True when any pattern occurs anywhere in the name; for example, "Movies [18+]" matches the
     * bracketed pattern.
     */
    fun isAdult(name: String) = adultPatterns.any { it.containsMatchIn(name) }

    // ── Daily refresh ──────────────────────────────────────────────────────

    val needsDailyRefresh: Boolean
        get() {
            val a = account ?: return false
            // The limit is 86,400,000 ms and must be passed, not just reached. When lastRefreshed
            // was never stored it reads as 0, so any saved account then counts as due.
            return System.currentTimeMillis() - a.lastRefreshed > 24L * 60L * 60L * 1000L
        }

    /** User-Agent passed to every Xtream client. */
    val userAgent: String by lazy {
        try {
            // The value is computed on first use and then kept, and it needs app, so init must
            // have run. If the WebView lookup throws, the http.agent property is used, then a
            // fixed string that includes the Android release.
            android.webkit.WebSettings.getDefaultUserAgent(app)
        } catch (_: Throwable) {
            System.getProperty("http.agent") ?: "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}) TorlaRo"
        }
    }
}
