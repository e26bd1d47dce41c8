package com.torlaro.iptv.tv.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A long grid without loading it all: items are loaded [pageSize] to a
 * page, and each page is loaded once.
 */
internal class PagedList<T>(
    val count: Int,
    private val pageSize: Int = 120,
    private val loader: (offset: Int, limit: Int) -> List<T>,
) {
    private val pages = mutableStateMapOf<Int, List<T>>()
    private val requested = HashSet<Int>()

    fun pageOf(index: Int): Int = index / pageSize
    /**
     * With pageSize 120, index 250 is page 2, slot 10. It stays null until that page has loaded.
     */
    operator fun get(index: Int): T? = pages[index / pageSize]?.getOrNull(index % pageSize)

    suspend fun load(page: Int) {
        // The page is marked before loading, so it is never requested twice at once. If that load
        // fails or is cancelled, the mark is dropped and the next request tries again.
        if (!requested.add(page)) return
        try {
            // Off the main thread, on the IO dispatcher.
            val rows = withContext(Dispatchers.IO) { loader(page * pageSize, pageSize) }
            pages[page] = rows
        } finally {
            if (page !in pages) requested.remove(page)
        }
    }
}
