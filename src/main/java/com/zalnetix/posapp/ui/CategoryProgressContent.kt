/*
 * Draws the name–value pair at index as a CategoryProgressItem, and each row gets the same
 * totalRevenue passed at construction.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryProgressContent(private val items: List<Pair<String, Double>>, private val totalRevenue: Double) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws IndexOutOfBoundsException if index falls outside items.
    val item = items[index]
    CategoryProgressItem(item.first, item.second, totalRevenue)
  }
}
