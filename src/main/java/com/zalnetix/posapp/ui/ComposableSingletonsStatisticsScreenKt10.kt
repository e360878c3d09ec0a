package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsStatisticsScreenKt10 {
  /**
   * The empty-state message tells users to click 'Load'; keep both labels matching.
   */
  val lambda_6: @Composable RowScope.() -> Unit = {
    Text("Load")
  }
}
