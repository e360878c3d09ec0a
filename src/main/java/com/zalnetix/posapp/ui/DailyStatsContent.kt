/*
 * Draws one DailyStatsRow for the entry at index, splitting the nested pair into its two Double
 * values.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DailyStatsContent(private val items: List<Pair<String?, Pair<Double, Double>>>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    // The !! throws NullPointerException when an entry's String first element is null.
    DailyStatsRow(item.first!!, item.second.first, item.second.second)
  }
}
