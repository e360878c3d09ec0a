package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("unused")
internal object ComposableSingletonsStatisticsScreenKt11 {
  /**
   * The explicit Bold overrides whatever weight titleLarge defines, and LazyItemScope limits use
   * to lazy list items.
   */
  val lambda_7: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Key Metrics",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge)
  }
}
