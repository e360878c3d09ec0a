/*
 * Draws the reload icon for a top bar's actions. Its invoke extends RowScope, so it can only be
 * called inside a Row scope, which is why the caller writes with(button) { invoke() }.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Each tap calls loadData; all refresh work lives in that function.
 */
class StatisticsReloadButton(private val loadData: () -> Unit) {

    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = loadData) {
            Icon(Icons.Default.Refresh, contentDescription = "Reload")
        }
    }
}
