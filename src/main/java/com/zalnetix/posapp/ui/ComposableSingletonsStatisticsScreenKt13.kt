package com.zalnetix.posapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("unused")
internal object ComposableSingletonsStatisticsScreenKt13 {
  /**
   * This quotes the 'Load' button label, so rename both together. The fixed gray ignores the
   * theme's text color.
   */
  val lambda_9: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No data loaded. Click 'Load' to fetch statistics.",
        color = Color.Gray,
        style = MaterialTheme.typography.bodyMedium)
  }
}
