package com.zalnetix.posapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun UsersScreen(activity: MainActivity, onBack: () -> Unit) {
    Text("Active Users")
}
