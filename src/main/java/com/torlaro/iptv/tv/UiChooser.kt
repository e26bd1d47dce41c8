package com.torlaro.iptv.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.webkit.WebViewCompat
import kotlin.jvm.JvmStatic

/**
 * Decides which UI to show: the WebView shell or the native Compose-for-TV experience.
 *
 * TVs get the native UI; so do devices whose platform WebView is missing or too old.
 */
object UiChooser {

    /** Minimum WebView major version for the WebView UI. */
    const val MIN_WEBVIEW = 99

    @JvmStatic
    fun useNativeTv(context: Context): Boolean = isTv(context) || webViewMajor(context) < MIN_WEBVIEW

    @JvmStatic
    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        val modeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one signal is enough. A device with no touchscreen gets the TV UI even without
        // leanback features.
        return (modeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    /** Major version of the Android System WebView, or 0 when missing or unreadable. */
    @JvmStatic
    fun webViewMajor(context: Context): Int {
        val v = webViewVersion(context) ?: return 0
        // For example, "120.0.6099.230" gives 120. A non-numeric leading part gives 0.
        return v.substringBefore('.').toIntOrNull() ?: 0
    }

    @JvmStatic
    fun webViewVersion(context: Context): String? = try {
        // Any failure to read the package is reported as missing.
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName
    } catch (_: Throwable) { null }
}
