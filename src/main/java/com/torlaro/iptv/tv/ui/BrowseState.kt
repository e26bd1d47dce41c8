/*
 * Holds one browse screen's observable shelf and sort choices together with its grid, list and
 * category scroll positions, so they outlive the composables that show them.
 */
package com.torlaro.iptv.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torlaro.iptv.tv.data.Shelf
import com.torlaro.iptv.tv.data.SortOrder

/**
 * A browse screen's shelf and scroll states, hoisted per section.
 */
class BrowseState {
    var shelf by mutableStateOf<Shelf>(Shelf.All)
    var sort by mutableStateOf(SortOrder.NAME)
    val grid = LazyGridState()
    val list = LazyListState()
    val categories = LazyListState()
    /**
     * These two are plain fields, not snapshot state, so writing them triggers no recomposition.
     */
    var restoreId: Long? = null
    var lastShown: Any? = null
}
