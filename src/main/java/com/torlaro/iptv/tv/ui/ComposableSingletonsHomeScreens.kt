package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Fixed home-screen list items. None of these lambdas captures state, so one instance serves every
 * list that uses it.
 */
object `ComposableSingletons$HomeScreensKt` {
    internal val `lambda$879422154`: @Composable LazyItemScope.() -> Unit =
        {
            RowTitle("Continue watching")
        }

    /**
     * Points to Settings, which contains the playlist section.
     */
    internal val `lambda$_1523795661`: @Composable LazyItemScope.() -> Unit =
        {
            EmptyMessage(
                "Your playlist is empty",
                "Open Settings to update it, or check with your provider."
            )
        }

    internal val `lambda$1432631949`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "Searching…",
                color = Palette.muted,
                modifier = Modifier.padding(30.dp)
            )
        }

    /**
     * This header and the empty-favorites text below both describe the hold-OK gesture. Keep them
     * in step if the gesture changes.
     */
    internal val `lambda$337786859`: @Composable LazyItemScope.() -> Unit =
        {
            PageHeader(
                "Favorites",
                "Hold OK on a channel, film or series anywhere to add or remove it."
            )
        }

    internal val `lambda$1098816774`: @Composable LazyItemScope.() -> Unit =
        {
            EmptyMessage(
                "No favorites yet",
                "Hold OK on a channel, film or series to keep it here."
            )
        }
}
