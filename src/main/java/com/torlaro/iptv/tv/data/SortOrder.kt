/*
 * Enumerates two sort choices, by name and by newest, with no ordering logic attached.
 */
package com.torlaro.iptv.tv.data

enum class SortOrder {
    NAME,

    NEWEST,
}
