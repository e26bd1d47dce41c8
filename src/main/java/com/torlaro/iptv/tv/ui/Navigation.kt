package com.torlaro.iptv.tv.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Composition locals for the navigator and the playback; reading one
// without a provider fails.
internal val LocalNavigator =
    staticCompositionLocalOf<Navigator> { error("No navigator") }
/**
 * A static local: providing a new value recomposes the whole provided subtree, not only its
 * readers.
 */
internal val LocalPlayback =
    staticCompositionLocalOf<Playback> { error("No playback") }
