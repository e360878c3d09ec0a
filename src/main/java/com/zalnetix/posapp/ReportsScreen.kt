package com.zalnetix.posapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun ReportsScreen(activity: MainActivity, onStatistics: () -> Unit) {
    Text("Sales Report")
}
