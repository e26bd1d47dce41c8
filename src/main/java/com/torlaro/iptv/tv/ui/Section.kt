/*
 * Lists the seven navigation sections, each paired with a display label.
 */
package com.torlaro.iptv.tv.ui

enum class Section(val label: String) {
    HOME("Home"),
    SEARCH("Search"),
    LIVE("Live TV"),
    MOVIES("Movies"),
    SERIES("Series"),
    FAVORITES("Favorites"),
    SETTINGS("Settings"),
}
