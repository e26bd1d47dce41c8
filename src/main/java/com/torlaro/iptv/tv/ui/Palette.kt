package com.torlaro.iptv.tv.ui

import androidx.compose.ui.graphics.Color

// The app's fixed colors.
internal object Palette {
    // Backgrounds and strokes
    val ground = Color(0xFF060B16)
    val surface = Color(0xFF0D1626)
    val raised = Color(0xFF132036)
    val raisedHover = Color(0xFF182840)
    val nested = Color(0xFF1D2C46)
    val line = Color(0xFF1E2C45)
    val control = Color(0xFF2C3E5F)

    // Text
    val ink = Color(0xFFF3F7FD)
    val muted = Color(0xFFA8B6CD)
    val faint = Color(0xFF8291AB)

    // Primary
    val primary = Color(0xFFFFFFFF)
    val primaryResting = Color(0xFFDDE4EE)
    /**
     * Same value as primary.
     */
    val primaryFocused = Color(0xFFFFFFFF)
    /**
     * Same value as ground.
     */
    val onPrimary = Color(0xFF060B16)
    val accent = Color(0xFF3D9BFF)

    // Semantics
    val positive = Color(0xFF3FC07A)
    val negative = Color(0xFFE5566F)
}
