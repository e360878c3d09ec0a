package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsStatisticsScreenKt1 {
  /**
   * The RowScope receiver fits slots, such as button content, that lay out in a Row.
   */
  val lambda_1: @Composable RowScope.() -> Unit = {
    Text("OK")
  }
}
