/*
 * Shows the statistics screen with a back callback that pops the back stack, returning to
 * whichever destination opened it, such as dashboard or reports.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalnetix.posapp.ui.StatisticsScreen

@Composable
fun AnimatedContentScope.StatisticsRoute(
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    StatisticsScreen(activity) { navController.popBackStack() }
}
