package com.zalnetix.posapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val helpTopics = listOf(
    "Scan" to "Scan a product's barcode with the camera to put it in the cart.",
    "Cart" to "Open the cart to change quantities, clear it, forward it to another till or check out.",
    "Log out" to "End the session and return to the login screen.",
    "Add Product" to "Add a new product, choosing or adding its category.",
    "Reports" to "List the sales of a date range with their revenue and profit.",
    "Statistics" to "Key figures, top products, revenue by category and daily sales.",
    "Active Users" to "See who is logged in to the POS server.",
    "Settings" to "Store and M-Pesa details for receipts, copies and the receipt printer.",
    "+ / − / Edit" to "On a product card: add one to the cart, take one out, or edit the product."
)

/** What each dashboard button does. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Help") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            helpTopics.forEach { (button, text) ->
                Text(button, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                Text(text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
