package com.zalnetix.posapp

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zalnetix.posapp.ui.SettingsScreen

/**
 * The app's navigation graph, starting at login. The WebSocket listener is made here, where the
 * NavHostController exists, and handed to the activity before the login screen can use it.
 */
@Composable
fun POSApp(activity: MainActivity) {
    val navController = rememberNavController()
    remember(navController) {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        MyWebSocketListener(activity, navController, moshi).also { activity.webSocketListener = it }
    }
    val back: () -> Unit = { navController.popBackStack() }

    NavHost(navController = navController, startDestination = "login") {
        composable("login") { LoginRoute(activity, it) }
        composable("dashboard") { DashboardRoute(activity, navController, it) }
        composable("cart") { CartRoute(activity, navController, it) }
        composable("receipt") { ReceiptRoute(activity, navController, it) }
        composable("reports") { ReportsRoute(activity, navController, it) }
        composable("statistics") { StatisticsRoute(activity, navController, it) }
        composable("settings") { SettingsScreen(onBackPressed = back) }
        composable("addProduct") { AddProductRoute(activity, navController, it) }
        composable("help") { HelpScreen(onBack = back) }
        composable("users") { UsersScreen(activity, onBack = back) }
    }

    // A cart forwarded from another till, over whichever screen is open.
    activity.incomingCart.value?.let { cart ->
        val take = { clearExisting: Boolean ->
            activity.addForwardedItems(cart.items, clearExisting)
            activity.incomingCart.value = null
        }
        AlertDialog(
            onDismissRequest = { activity.incomingCart.value = null },
            title = { Text("Cart from ${cart.sender}") },
            text = {
                Column {
                    Text("Sent from ${cart.senderIp}")
                    cart.items.forEach { Text("${it.productName} x${it.quantity} @ ${String.format("%.2f", it.price)}") }
                }
            },
            confirmButton = { TextButton(onClick = { take(true) }) { Text("Replace cart") } },
            dismissButton = { TextButton(onClick = { take(false) }) { Text("Add to cart") } }
        )
    }

    activity.errorMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { activity.errorMessage.value = null },
            confirmButton = { TextButton(onClick = { activity.errorMessage.value = null }) { Text("OK") } },
            title = { Text("Error") },
            text = { Text(message) }
        )
    }
}
