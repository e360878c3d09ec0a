package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsStatisticsScreenKt12 {
  /**
   * This runs inside a lazy list item, so it scrolls away with the list content.
   */
  val lambda_8: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Top Selling Products", Icons.Default.Star)
  }
}
