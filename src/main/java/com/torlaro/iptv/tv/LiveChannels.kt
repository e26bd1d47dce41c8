package com.torlaro.iptv.tv

import android.content.Context
import androidx.media3.common.MediaItem
import com.torlaro.iptv.tv.data.Library
import kotlin.jvm.JvmStatic

/**
 * Helpers for the native TV player's live channels.
 */
object LiveChannels {

    /** [primary, fallback, title, subtitle]. Primary/fallback are full stream URLs (fallback = the other container); subtitle is the channel number. Null when not set up or the channel is unknown. */
    @JvmStatic
    fun describe(context: Context, streamId: Long): Array<String>? {
        // Library must be initialised before its account or database is read.
        Library.init(context)
        val acct = Library.account ?: return null
        val ch   = Library.db.channel(streamId) ?: return null
        // Any value other than "ts" gets "ts" as the fallback, so the two URLs always differ in
        // container.
        val other = if (acct.liveFormat == "ts") "m3u8" else "ts"
        return arrayOf(
            Library.liveUrl(streamId, acct.liveFormat),
            Library.liveUrl(streamId, other),
            ch.name,
            if (ch.num > 0) "Channel ${ch.num}" else "",
        )
    }

    /**
     * A live stream loaded fine in the player - remember its container so the next tune starts on it.
     */
    @JvmStatic
    fun formatWorked(context: Context, item: MediaItem?) {
        // A null item or one with no local URI records nothing.
        val url = item?.localConfiguration?.uri?.toString() ?: return
        val f = when {
            // Only the URL's ending is checked, so an extension followed by a query string falls
            // to the else branch.
            url.endsWith(".m3u8") -> "m3u8"
            url.endsWith(".ts")   -> "ts"
            else -> return // unknown extension → not worth recording either way
        }
        Library.init(context)
        Library.setLiveFormat(f)
    }
}
