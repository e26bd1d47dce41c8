package com.torlaro.iptv.tv.ui

internal class SeriesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) {
    /**
     * Index must be within items; the type comes from the item at that index.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
