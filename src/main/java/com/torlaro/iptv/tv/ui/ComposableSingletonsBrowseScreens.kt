package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * Holds the category column's fixed label as a single shared lambda, created once with this object
 * and reused by every list.
 */
object `ComposableSingletons$BrowseScreensKt` {
    /** Label above the category column. */
    internal val `lambda$_2053168084`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "Categories",
                color = Palette.faint,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 6.dp)
            )
        }
}
