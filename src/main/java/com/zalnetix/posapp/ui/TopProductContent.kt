/*
 * Draws a TopProductItem for the entry at index, passing its String and then the Triple's Int and
 * two Double values in order.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TopProductContent(private val items: List<Pair<String, Triple<Int, Double, Double>>>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    TopProductItem(item.first, item.second.first, item.second.second, item.second.third)
  }
}
