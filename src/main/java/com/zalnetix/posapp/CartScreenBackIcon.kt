/*
 * Top-bar back button that pops the navigation back stack when tapped.
 */
package com.zalnetix.posapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun CartScreenBackIcon(navController: NavController) {
    // popBackStack returns false and leaves the screen as it is when nothing can be popped.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Dashboard")
    }
}
