package com.torlaro.iptv.tv.ui

import com.torlaro.iptv.tv.data.Category

/** Categories and their item counts. */
internal data class CategoryData(
    val categories: List<Category>,
    val counts: Map<String, Int>,
)
