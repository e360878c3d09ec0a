/*
 * Holds the fixed pieces of the statistics screen and its date picker, the button labels, the list
 * headers and the empty-state message, as composable lambdas stored in vals.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda is built once with the object, so every composition passes the same instance to its
 * slot; the receiver type decides where each may be used, RowScope for button content and
 * LazyItemScope for list items.
 */
@Suppress("unused")
internal object ComposableSingletonsStatisticsScreen {
  /**
   * The RowScope receiver fits slots, such as button content, that lay out in a Row.
   */
  val okButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  /**
   * The empty-state message tells users to click 'Load'; keep both labels matching.
   */
  val loadButtonText: @Composable RowScope.() -> Unit = {
    Text("Load")
  }

  /**
   * The explicit Bold overrides whatever weight titleLarge defines, and LazyItemScope limits use
   * to lazy list items.
   */
  val keyMetricsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Key Metrics",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge)
  }

  /**
   * This runs inside a lazy list item, so it scrolls away with the list content.
   */
  val topProductsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Top Selling Products", Icons.Default.Star)
  }

  /**
   * This quotes the 'Load' button label, so rename both together. The fixed gray ignores the
   * theme's text color.
   */
  val noDataMessage: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No data loaded. Click 'Load' to fetch statistics.",
        color = Color.Gray,
        style = MaterialTheme.typography.bodyMedium)
  }
}
