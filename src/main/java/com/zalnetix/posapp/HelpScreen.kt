package com.zalnetix.posapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun HelpScreen(onBack: () -> Unit) {
    Text("Help")
}
