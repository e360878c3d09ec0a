/*
 * Draws the back arrow for the statistics top bar; a caller builds it with onBack and calls the
 * instance, as in StatisticsBackButton(onBack)().
 */
package com.zalnetix.posapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Tapping only calls onBack; the caller decides what going back does.
 */
class StatisticsBackButton(private val onBack: () -> Unit) {

    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack
        ){ Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
    }
}
