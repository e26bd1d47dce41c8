package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torlaro.iptv.tv.data.Library

object `ComposableSingletons$SettingsScreenKt` {
    internal val `lambda$_2053523474`: @Composable LazyItemScope.() -> Unit =
        {
            PageHeader(title = "Settings", modifier = Modifier.padding(start = 0.dp))
        }

    internal val `lambda$1323875365`: @Composable LazyItemScope.() -> Unit =
        {
            SectionTitle("Playlist", Modifier.padding(top = 4.dp, bottom = 6.dp))
        }

    /**
     * Uses 18dp top padding instead of Playlist's 4dp to separate it from the section above.
     */
    internal val `lambda$1358699302`: @Composable LazyItemScope.() -> Unit =
        {
            SectionTitle("Parental control", Modifier.padding(top = 18.dp, bottom = 6.dp))
        }

    /**
     * Reads Library.lockAdult on each composition to show On or Off, and flips the flag when
     * clicked.
     */
    internal val `lambda$2038874881`: @Composable LazyItemScope.() -> Unit =
        {
            SettingRow(
                title = "Lock adult categories",
                value = if (Library.lockAdult) "On" else "Off",
                help = "Categories named adult, XXX, 18+ and similar.",
                onClick = {
                    Library.lockAdult = !Library.lockAdult
                }
            )
        }

    /**
     * Same toggle pattern as the adult lock, applied to Library.hideLocked.
     */
    internal val `lambda$_1290529598`: @Composable LazyItemScope.() -> Unit =
        {
            SettingRow(
                title = "Hide locked categories",
                value = if (Library.hideLocked) "On" else "Off",
                help = "Leave them out of the lists instead of showing a lock.",
                onClick = {
                    Library.hideLocked = !Library.hideLocked
                }
            )
        }

    /**
     * Passes no value or onClick. This row only explains the hold-OK gesture.
     */
    internal val `lambda$_324966781`: @Composable LazyItemScope.() -> Unit =
        {
            SettingRow(
                title = "Lock any category",
                help = "Hold OK on a category in Live TV, Movies or Series to lock or unlock it."
            )
        }

    /**
     * Clears Library.unlocked and then calls Library.changed(), which the toggles above do not do.
     * Keep this order so the call sees the cleared flag.
     */
    internal val `lambda$_633628060`: @Composable LazyItemScope.() -> Unit =
        {
            SettingRow(
                title = "Locks are open until the app closes",
                value = "Lock again",
                onClick = {
                    Library.unlocked = false
                    Library.changed()
                }
            )
        }

    internal val `lambda$1393523239`: @Composable LazyItemScope.() -> Unit =
        {
            SectionTitle("App", Modifier.padding(top = 18.dp, bottom = 6.dp))
        }
}
