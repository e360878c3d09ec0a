/*
 * Wraps composable content in Material 3 with one fixed light colour scheme. Every screen drawn
 * inside MyPosTheme takes its primary and secondary colours from PosColors, and no dark scheme is
 * ever chosen.
 */
package com.zalnetix.posapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours, as res/values/colors.xml has them.
private val PosColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBB86FC),
    secondary = Color(0xFF018786),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF03DAC5)
)

@Composable
fun MyPosTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PosColors, content = content)
}
