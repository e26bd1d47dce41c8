package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Category

/** Categorías y sus conteos. */
internal data class CategoryData(
    val categories: List<Category>,
    val counts: Map<String, Int>,
)
