package com.zalnetix.posapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun ReceiptScreen(activity: MainActivity, navController: NavController) {
    Text("Receipt")
}
