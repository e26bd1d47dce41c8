package com.torlaro.iptv.tv

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torlaro.iptv.UpdateInstaller
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The AndroidTV build's self-update, off the Play Store.
 *
 * It reads a manifest that describes the newest release: its version, the
 * address of the APK, and the APK's digest and size, which are handed on to
 * the download.
 *
 * Leaving the manifest address empty disables updating.
 */
object TvUpdates {
    /** Where the update manifest is published. Empty disables updates. */
    private const val MANIFEST_URL = ""

    /** Whether the manifest is wired in, at all. */
    val enabled: Boolean get() = MANIFEST_URL.isNotEmpty()

    /** What the last check or download left behind. */
    var state: State by mutableStateOf(State.Idle)
        internal set

    /** The version code whose notice was dismissed, if any. */
    var dismissed: Long? by mutableStateOf(null)

    /** The version code this build itself carries. */
    fun currentVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older systems carry just the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /** The human version this build carries, or empty when it is unknown. */
    fun currentVersionName(context: Context): String = try {
        // versionName may be null, which becomes empty here.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: PackageManager.NameNotFoundException) {
        ""
    }

    /**
     * Ask whether a newer release exists. Only a manual check shows that it is
     * running and reports a failure; any other check falls back to idle.
     */
    suspend fun check(context: Context, manual: Boolean) {
        if (!enabled) return
        // A second check must not discard a download already running.
        if (state is State.Downloading) return
        // An automatic check leaves the current state shown until it has an answer.
        if (manual) state = State.Checking

        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                // The timestamp keeps caches from answering with an old manifest.
                val connection = (URL("$MANIFEST_URL?t=${System.currentTimeMillis()}")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    useCaches = false
                }
                try {
                    // Any status other than 200 fails the check.
                    if (connection.responseCode != 200) {
                        error("The update check answered ${connection.responseCode}.")
                    }
                    // Malformed JSON throws here and takes the failure path like a network error.
                    JSONObject(String(connection.inputStream.readBytes(), Charsets.UTF_8))
                } finally {
                    connection.disconnect()
                }
            }
        }

        outcome.fold(
            onSuccess = { json ->
                val entry = json.optJSONObject("androidRelease")
                val found = entry?.let { e ->
                    val url = e.optString("url")
                    val sha256 = e.optString("sha256")
                    // optLong yields 0 for a missing or non-numeric value, which the positive
                    // check below rejects.
                    val versionCode = e.optLong("versionCode")
                    // Only an https address with a full SHA-256 digest and a
                    // positive version code counts as a release.
                    if (url.startsWith("https://") &&
                        sha256.matches(Regex("(?i)[0-9a-f]{64}")) &&
                        versionCode > 0
                    ) {
                        // The version name comes from the manifest's top level, not from the
                        // release entry, and is empty when absent.
                        Release(
                            version = json.optString("version"),
                            versionCode = versionCode,
                            url = url,
                            sha256 = sha256.lowercase(),
                            size = e.optLong("size")
                        )
                    } else {
                        // An entry that fails validation reads as UpToDate, not Failed, even on a
                        // manual check.
                        null
                    }
                }
                state = if (found != null && found.versionCode > currentVersionCode(context)) {
                    State.Available(found)
                } else {
                    State.UpToDate
                }
            },
            onFailure = { error ->
                state = when {
                    // An automatic check drops its error and returns to Idle.
                    manual -> State.Failed(
                        error.message ?: "The update check failed.",
                        release = null
                    )
                    else -> State.Idle
                }
            }
        )
    }

    /**
     * Download a release and hand it to the system installer.
     *
     * Without permission to install unknown apps, the state asks for that
     * permission instead.
     */
    suspend fun install(context: Context, release: Release) {
        // Without the permission nothing is downloaded; the release rides along in NeedsPermission
        // so it can be installed once access is granted.
        if (!UpdateInstaller.installAllowed(context)) {
            state = State.NeedsPermission(release)
            return
        }
        state = State.Downloading(release, percent = 0)
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                UpdateInstaller.download(
                    context,
                    release.url,
                    release.sha256,
                    release.size,
                ) { value ->
                    state = State.Downloading(release, value)
                }
            }
        }
        // After the installer opens, the state returns to Available, so the same release can be
        // offered again if it is not installed.
        outcome.fold(
            onSuccess = { apk ->
                UpdateInstaller.openInstaller(context, apk)
                state = State.Available(release)
            },
            onFailure = { error ->
                state = State.Failed(
                    error.message ?: "The update could not be downloaded.",
                    release = release
                )
            }
        )
    }

    /** Opens the system page where unknown-sources installs are allowed. */
    fun openInstallSettings(context: Context): Boolean = try {
        UpdateInstaller.openInstallSettings(context)
        true
    } catch (_: RuntimeException) {
        false
    }

    data class Release(
        val version: String,
        val versionCode: Long,
        val url: String,
        val sha256: String,
        val size: Long
    )

    sealed interface State {
        data object Idle : State
        data object Checking : State
        data object UpToDate : State
        data class Available(val release: Release) : State
        data class Downloading(val release: Release, val percent: Int) : State
        data class NeedsPermission(val release: Release) : State
        /**
         * release is null when the check failed and set when a download failed, so a retry knows
         * what to fetch.
         */
        data class Failed(val message: String, val release: Release?) : State
    }
}
