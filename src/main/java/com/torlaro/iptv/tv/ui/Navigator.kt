package com.torlaro.iptv.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Each section keeps its own shelf + scroll state. */
class Navigator {
    var section by mutableStateOf(Section.HOME)
    /**
     * A stack of details; the last one is shown on top.
     */
    val details = mutableStateListOf<Detail>()
    val live = BrowseState()
    val movies = BrowseState()
    val series = BrowseState()
    var searchQuery by mutableStateOf("")

    fun open(detail: Detail) { details.add(detail) }
    fun go(section: Section) {
        // Switching section drops every open detail, so Back never lands on a detail from another
        // section.
        details.clear()
        this.section = section
    }

    /** Back the way it came: one detail up, then home, then false. */
    fun back(): Boolean = when {
        details.isNotEmpty() -> {
            // Only the top detail is removed; the section stays.
            details.removeAt(details.lastIndex)
            true
        }
        section != Section.HOME -> {
            section = Section.HOME
            true
        }
        else -> false
    }
}
