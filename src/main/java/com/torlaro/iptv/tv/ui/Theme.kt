/*
 * Wraps Compose content in the TV Material theme, using a dark colour scheme built from Palette
 * values.
 */
package com.torlaro.iptv.tv.ui

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

@Composable
fun TvTheme(content: @Composable () -> Unit) {
    // Some roles share a colour: onBackground, onSurface and onSecondary all use ink, and
    // secondary uses raised, like surfaceVariant. Roles not set here keep the darkColorScheme
    // defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.primary,
            onPrimary = Palette.onPrimary,
            background = Palette.ground,
            onBackground = Palette.ink,
            surface = Palette.surface,
            onSurface = Palette.ink,
            surfaceVariant = Palette.raised,
            onSurfaceVariant = Palette.muted,
            border = Palette.line,
            error = Palette.negative,
            secondary = Palette.raised,
            onSecondary = Palette.ink,
        ),
        content = content,
    )
}
