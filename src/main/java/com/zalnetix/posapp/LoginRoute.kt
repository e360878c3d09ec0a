/*
 * On login, stores the entered username as the activity's current user, then opens a WebSocket
 * connection with those credentials.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

@Composable
fun AnimatedContentScope.LoginRoute(
    activity: MainActivity,
    entry: NavBackStackEntry
) {
    LoginScreen { user, pass ->
        activity.currentUser.value = user
        // The current user is already set before this call, so it keeps that value even if
        // connecting fails.
        activity.connectWebSocket(
            username = user,
            password = pass,
            listener = activity.webSocketListener
        )
    }
}
