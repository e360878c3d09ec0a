/*
 * Wires the dashboard screen's seven navigation callbacks to route strings, each pushing a new
 * destination onto the back stack above the dashboard.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.DashboardRoute(
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    // The callbacks are positional, so their order must match DashboardScreen's parameters: cart,
    // reports, settings, help, addProduct, users, statistics.
    DashboardScreen(
        activity,
        { navController.navigate("cart") },
        { navController.navigate("reports") },
        { navController.navigate("settings") },
        { navController.navigate("help") },
        { navController.navigate("addProduct") },
        { navController.navigate("users") },
        { navController.navigate("statistics") }
    )
}
