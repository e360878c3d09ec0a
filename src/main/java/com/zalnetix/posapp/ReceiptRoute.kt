/*
 * Shows the receipt screen for its navigation destination, handing the activity and navigation
 * controller through unchanged.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.ReceiptRoute(
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    ReceiptScreen(activity, navController)
}
