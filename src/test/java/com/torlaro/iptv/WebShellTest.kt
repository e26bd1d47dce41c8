/*
 * Drives the web shell's native plugins from a Robolectric test the way page script would. Each
 * test builds WebAppActivity and sends PluginCall objects through its Capacitor bridge. Whatever
 * the bridge would post back to the web view is captured in a Replies handler. Calls get
 * sequential ids, and reply() polls the captured list until that id shows up, idling the main
 * looper between checks. The player tests hand results back with receiveResult on the activity
 * shadow. The update tests start a local HTTPS server and make its freshly made certificate the
 * default trust for HttpsURLConnection only while the block runs.
 */
package com.torlaro.iptv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The web shell's plugins, called through Capacitor's bridge as the web app calls them. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /** What the bridge would send back to the web page: a call's result, error or event. */
    class Reply(val ok: Boolean, val data: JSObject)

    /** Takes the bridge's answers where it hands them to the web view. */
    class Replies(bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
        /**
         * Copy-on-write, so the test thread can scan the list with firstOrNull or filter while
         * answers may still be appended from another thread.
         */
        val all = CopyOnWriteArrayList<Pair<String, Reply>>()
        /**
         * Resolves and rejects both land here, tagged with the call's callback id so the test can
         * match them to the call() that made them.
         */
        override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
            // ok is true only when no error result is given. The payload is the error if there is
            // one, else the success, rebuilt from its JSON text. A call answered with neither
            // becomes an empty object.
            all += call.callbackId to Reply(error == null, JSObject((error ?: ok)?.toString() ?: "{}"))
        }
    }

    private lateinit var activity: WebAppActivity
    private lateinit var replies: Replies
    /**
     * Source of call ids. JUnit makes a new test instance per test, so each test's first id is
     * "call1".
     */
    private var calls = 0

    @Before
    fun startShell() {
        // Sets the WebView package Robolectric reports before the activity and its bridge are
        // built, so any check of the installed WebView has a package and version to read.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        // setup() drives the activity through create, start and resume, so the bridge exists by
        // the time get() returns.
        activity = Robolectric.buildActivity(WebAppActivity::class.java).setup().get()
        // Each PluginCall made in call() carries this handler, so the plugin's answers end up in
        // replies.all instead of the web view.
        replies = Replies(activity.bridge)
    }

    /**
     * Returns the first non-null value of what(), checking about every 5 ms. It gives up with
     * "timed out" once 60_000_000_000 ns (60 s) have passed.
     */
    private fun <T> await(what: () -> T?): T {
        val end = System.nanoTime() + 60_000_000_000L
        while (true) {
            // Idling first lets main-thread work queued by the bridge, such as resolves or
            // activity starts, run before each check.
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Calls [plugin].[method] through the bridge and returns the call's id. */
    private fun call(plugin: String, method: String, options: JSObject = JSObject()): String {
        // Pre-increment, so ids run call1, call2 and so on.
        val id = "call${++calls}"
        activity.bridge.callPluginMethod(plugin, method, PluginCall(replies, plugin, id, method, options))
        return id
    }

    /**
     * Only the first answer with this id counts. For a listener id, the later events share that id
     * and are read from replies.all directly.
     */
    private fun reply(id: String) = await { replies.all.firstOrNull { it.first == id }?.second }

    /**
     * Turns name/value pairs into the call's options and blocks until its first answer.
     */
    private fun callAndWait(plugin: String, method: String, vararg options: Pair<String, Any?>) =
        reply(call(plugin, method, JSObject().apply { options.forEach { (k, v) -> put(k, v) } }))

    /**
     * A rejection is an answer with ok false whose message field is the exact text expected.
     */
    private fun assertRejected(message: String, reply: Reply) {
        assertFalse(reply.ok)
        assertEquals(message, reply.data.getString("message"))
    }

    /**
     * Sets what the shadow package manager answers to canRequestPackageInstalls; canInstall's
     * allowed value follows it.
     */
    private fun allowInstalls(allowed: Boolean) =
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun webShellStartsWithItsPlugins() {
        assertTrue(activity.bridge.getPlugin("NativePlayer").instance is NativePlayerPlugin)
        assertTrue(activity.bridge.getPlugin("AppUpdate").instance is AppUpdatePlugin)
    }

    @Test
    fun playOpensThePlayerAndResolvesWithWhatItReturns() {
        // The url is padded with spaces and the start position has a fraction, to check that the
        // plugin trims the one and truncates the other.
        val id = call("NativePlayer", "play", JSObject().put("url", " https://example.invalid/live.m3u8 ")
            .put("title", "News").put("subtitle", "Channel 4").put("startPositionMs", 1500.9).put("userAgent", "Agent/1"))
        // play starts PlayerActivity for a result, so the test waits for the shadow to record that
        // start.
        val started = await { shadowOf(activity).nextStartedActivityForResult }.intent
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.invalid/live.m3u8", started.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("News", started.getStringExtra(PlayerActivity.EXTRA_TITLE))
        assertEquals("Channel 4", started.getStringExtra(PlayerActivity.EXTRA_SUBTITLE))
        // A default of -1 would show a missing extra; 1500.9 arrives as 1500.
        assertEquals(1500L, started.getLongExtra(PlayerActivity.EXTRA_START_MS, -1))
        assertEquals("Agent/1", started.getStringExtra(PlayerActivity.EXTRA_USER_AGENT))

        // Returning RESULT_OK with these extras settles the pending play call. Each extra comes
        // back under its own field in the reply.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent()
            .putExtra(PlayerActivity.RESULT_POSITION_MS, 61_000L).putExtra(PlayerActivity.RESULT_DURATION_MS, 90_000L)
            .putExtra(PlayerActivity.RESULT_ENDED, true).putExtra(PlayerActivity.RESULT_ERROR, "ERROR_CODE_IO: gone"))
        val result = reply(id)
        assertTrue(result.ok)
        assertEquals(61_000L, result.data.getLong("positionMs"))
        assertEquals(90_000L, result.data.getLong("durationMs"))
        assertEquals(true, result.data.getBoolean("ended"))
        assertEquals("ERROR_CODE_IO: gone", result.data.getString("error"))
    }

    @Test
    fun playRejectsABlankUrlAndResolvesZerosWhenThePlayerReturnsNothing() {
        // A whitespace-only url is rejected before anything is launched, which the next line
        // checks.
        assertRejected("No stream address to play.", callAndWait("NativePlayer", "play", "url" to "  "))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        val id = call("NativePlayer", "play", JSObject().put("url", "https://example.invalid/a.mp4"))
        val started = await { shadowOf(activity).nextStartedActivityForResult }.intent
        // With no startPositionMs option the extra is still present as 0, not left out to hit the
        // -1 default.
        assertEquals(0L, started.getLongExtra(PlayerActivity.EXTRA_START_MS, -1))
        // A cancelled result with no data intent still resolves rather than rejects, with zeros,
        // false and no error key.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        val result = reply(id).data
        assertEquals(listOf(0L, 0L, false, false), listOf(result.getLong("positionMs"), result.getLong("durationMs"),
            result.getBoolean("ended"), result.has("error")))
    }

    @Test
    fun canInstallAndOpenInstallSettings() {
        allowInstalls(true)
        assertEquals(true, callAndWait("AppUpdate", "canInstall").data.getBoolean("allowed"))
        allowInstalls(false)
        assertEquals(false, callAndWait("AppUpdate", "canInstall").data.getBoolean("allowed"))

        // The call resolves after starting the unknown-sources settings screen for this app's own
        // package.
        assertTrue(callAndWait("AppUpdate", "openInstallSettings").ok)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals(Uri.parse("package:com.torlaro.iptv"), opened.data)

        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves. That drives the second call onto the plugin's rejection path.
        shadowOf(activity.application).checkActivities(true)
        assertRejected("This device has no setting to allow installing apps.", callAndWait("AppUpdate", "openInstallSettings"))
    }

    /**
     * 300,000 bytes, each the low 8 bits of index × 31, so the content is fixed from run to run.
     * The download test expects more than one progress event for it.
     */
    private val apk = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * Lowercase hex SHA-256 of apk, two digits per byte, which is the form passed as the sha256
     * option.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Where a download is saved. The installer's content URI ends in the same updates/update.apk
     * path under the file provider.
     */
    private val savedApk get() = File(activity.cacheDir, "updates/update.apk")

    /** Serves [apk] at /app.apk over HTTPS on 127.0.0.1 with a key made now, trusted for the block's length. */
    private fun withServer(block: (String) -> Unit) {
        // Holds the keystore for this run only; it is deleted in the finally block.
        val dir = java.nio.file.Files.createTempDirectory("webshell").toFile()
        val store = File(dir, "key.p12")
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start()
        // Reading the output before waitFor keeps a full pipe from stalling keytool. On a nonzero
        // exit, that output becomes the failure message.
        val log = keytool.inputStream.bufferedReader().readText()
        check(keytool.waitFor() == 0) { log }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        // A trust store holding only the server's certificate, so the client trusts that server
        // and no other.
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("server", keys.getCertificate("server")) }
        // One context both serves the key and trusts the certificate. The server uses it, and so
        // does the client through the default socket factory set below.
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Only /app.apk gets the bytes, with their exact length declared. Any other path gets 404,
        // where -1 means no body.
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/app.apk") {
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.use { it.write(apk) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        // The process-wide default is saved so the finally block can put it back. Otherwise later
        // tests in the same JVM would trust only this certificate.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HttpsURLConnection connections opened without their own factory now trust the local
        // server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            // The base URL has no trailing slash, so tests append paths such as /app.apk.
            block("https://127.0.0.1:${server.address.port}")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @Test
    fun downloadAndInstallReportsProgressAndOpensTheInstaller() = withServer { base ->
        allowInstalls(true)
        // The listener call stays open, and each progress event is captured under its id.
        val listener = call("AppUpdate", "addListener", JSObject().put("eventName", "progress"))
        // The checksum and size match the served bytes, so the download should pass every check
        // and reach the installer.
        val result = callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/app.apk", "sha256" to apkSha, "size" to apk.size)
        assertTrue(result.ok)
        assertEquals("installing", result.data.getString("status"))

        // The percentages of every progress event, in the order they arrived.
        val percents = replies.all.filter { it.first == listener }.map { it.second.data.getInt("percent") }
        assertTrue(percents.size > 1)
        assertEquals(100, percents.last())
        // Sorting and removing duplicates leaves the list unchanged only if the values strictly
        // increase.
        assertEquals(percents.sorted().distinct(), percents)

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI through the app's FileProvider, with read permission
        // granted on the intent.
        assertEquals(Uri.parse("content://com.torlaro.iptv.fileprovider/updates/update.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The saved file holds exactly the served bytes.
        assertTrue(savedApk.readBytes().contentEquals(apk))
    }

    @Test
    fun downloadAndInstallRefusesBadRequestsAndFailedDownloads() = withServer { base ->
        allowInstalls(true)
        val missing = "The update is missing its address or checksum."
        // An http address is refused with the same message as a missing one.
        assertRejected(missing, callAndWait("AppUpdate", "downloadAndInstall", "url" to "http://127.0.0.1/app.apk", "sha256" to apkSha))
        // A checksum too short to be a SHA-256 digest also counts as missing.
        assertRejected(missing, callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/app.apk", "sha256" to "abc123"))

        // Reversing keeps 64 hex characters but gives a different digest.
        val wrongSha = apkSha.reversed()
        assertRejected("The update download is damaged: its checksum doesn't match.",
            callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/app.apk", "sha256" to wrongSha))
        // A checksum mismatch leaves no saved file behind.
        assertFalse(savedApk.exists())
        // The declared size is one byte more than is served, so the message reads 300000 of 300001
        // bytes.
        assertRejected("The update download is incomplete: ${apk.size} of ${apk.size + 1} bytes.",
            callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/app.apk", "sha256" to apkSha, "size" to apk.size + 1))
        assertFalse(savedApk.exists())
        // A path the server doesn't know is reported with the server's status code.
        assertRejected("The update server answered 404.",
            callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/gone.apk", "sha256" to apkSha))
        // None of the failed requests opened the installer.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Without install permission, the call is answered with the status needs-permission.
        allowInstalls(false)
        val refused = callAndWait("AppUpdate", "downloadAndInstall", "url" to "$base/app.apk", "sha256" to apkSha)
        assertEquals("needs-permission", refused.data.getString("status"))
    }
}
