package com.torlaro.iptv.tv.ui

import androidx.compose.runtime.Composable

/**
 * One shared no-op lambda. Invoking it draws nothing.
 */
object `ComposableSingletons$ShellKt` {
    /** Empty content slot. */
    internal val `lambda$_226092349`: @Composable () -> Unit =
        {
        }
}
