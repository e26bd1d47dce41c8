package com.torlaro.iptv.tv.ui

import androidx.compose.ui.graphics.Color

// The app's fixed colors.
internal object Palette {
    // Backgrounds and strokes
    val Ground = Color(0xFF060B16)
    val Surface = Color(0xFF0D1626)
    val Raised = Color(0xFF132036)
    val RaisedHover = Color(0xFF182840)
    val Nested = Color(0xFF1D2C46)
    val Line = Color(0xFF1E2C45)
    val Control = Color(0xFF2C3E5F)

    // Text
    val Ink = Color(0xFFF3F7FD)
    val Muted = Color(0xFFA8B6CD)
    val Faint = Color(0xFF8291AB)

    // Primary
    val Primary = Color(0xFFFFFFFF)
    val PrimaryResting = Color(0xFFDDE4EE)
    /**
     * Same value as Primary.
     */
    val PrimaryFocused = Color(0xFFFFFFFF)
    /**
     * Same value as Ground.
     */
    val OnPrimary = Color(0xFF060B16)
    val Accent = Color(0xFF3D9BFF)

    // Semantics
    val Positive = Color(0xFF3FC07A)
    val Negative = Color(0xFFE5566F)
}
