/*
 * Shows the reports screen, whose single callback pushes the statistics destination onto the back
 * stack above reports.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.ReportsRoute(
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    ReportsScreen(activity) { navController.navigate("statistics") }
}
