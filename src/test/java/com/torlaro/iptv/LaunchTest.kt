package com.torlaro.iptv

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.torlaro.iptv.tv.TvActivity
import com.torlaro.iptv.tv.UiChooser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Job 1: MainActivity hands over to the interface that the "ui" extra or UiChooser picks. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch(ui: String?): Pair<MainActivity, Intent> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://example.invalid/watch?id=7"))
            .putExtra("channel", 7L)
        if (ui != null) intent.putExtra("ui", ui)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun uiExtraPicksTheInterfaceAndPassesTheIntentOn() {
        for ((ui, target) in listOf("tv" to TvActivity::class.java, "web" to WebAppActivity::class.java)) {
            val (activity, next) = launch(ui)
            assertEquals(target.name, next.component!!.className)
            assertEquals(Intent.ACTION_VIEW, next.action)
            assertEquals("https://example.invalid/watch?id=7", next.dataString)
            assertEquals(7L, next.getLongExtra("channel", 0))
            assertEquals(ui, next.getStringExtra("ui"))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun uiChooserPicksTvForTvSignalsOrAnOldWebView() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pm = shadowOf(context.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0.6099.230" })
        assertFalse(UiChooser.useNativeTv(context))
        assertEquals(WebAppActivity::class.java.name, launch(null).second.component!!.className)

        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "98.0.1" })
        assertTrue(UiChooser.useNativeTv(context))

        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertTrue(UiChooser.useNativeTv(context))
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(TvActivity::class.java.name, launch(null).second.component!!.className)
    }
}
