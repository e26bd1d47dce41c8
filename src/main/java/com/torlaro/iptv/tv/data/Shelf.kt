/*
 * Picks what to show: everything, favorites, or a single category by id.
 */
package com.torlaro.iptv.tv.data

sealed interface Shelf {
    data object All : Shelf
    data object Favorites : Shelf
    data class InCategory(val categoryId: String) : Shelf
}
