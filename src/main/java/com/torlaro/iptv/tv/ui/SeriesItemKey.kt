package com.torlaro.iptv.tv.ui

// Key lambda for the episode list of the series detail screen.

internal class SeriesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) {
    /**
     * Index must be within items; the key comes from the item itself, so it follows that item when
     * the list shifts.
     */
    operator fun invoke(index: Int): Any? = key(items[index])
}
