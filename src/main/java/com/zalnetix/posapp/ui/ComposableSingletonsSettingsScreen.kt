package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas for SettingsScreen

internal val lambda_1: @Composable () -> Unit = {
    androidx.compose.material3.Text("Settings")
}

/**
 * A non-null description makes screen readers announce this icon as Back.
 */
internal val lambda_2: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back")
}

internal val lambda_3: @Composable () -> Unit = {
    Text("Server Configuration", style = MaterialTheme.typography.titleMedium)
}

internal val lambda_4: @Composable () -> Unit = {
    androidx.compose.material3.Text("API Endpoint URL")
}

internal val lambda_5: @Composable () -> Unit = {
    androidx.compose.material3.Text("https://api.pos.example/")
}

internal val lambda_6: @Composable () -> Unit = {
    androidx.compose.material3.Text("Auth Token (optional)")
}

internal val lambda_7: @Composable () -> Unit = {
    androidx.compose.material3.Text("Bearer token for API access")
}

internal val lambda_8: @Composable () -> Unit = {
    Text("Printer Configuration", style = MaterialTheme.typography.titleMedium)
}

internal val lambda_9: @Composable () -> Unit = {
    androidx.compose.material3.Text("Printer IP Address")
}

/**
 * Display text only; nothing here stores the printer address.
 */
internal val lambda_10: @Composable () -> Unit = {
    androidx.compose.material3.Text("192.168.1.201")
}

internal val lambda_11: @Composable () -> Unit = {
    androidx.compose.material3.Text("Printer Port")
}

internal val lambda_12: @Composable () -> Unit = {
    androidx.compose.material3.Text("9100")
}

internal val lambda_13: @Composable () -> Unit = {
    androidx.compose.material3.Text("Check for Updates")
}

/**
 * A null description marks the icon as decorative, so screen readers skip it; the search icon
 * below keeps a label.
 */
internal val lambda_14: @Composable () -> Unit = {
    Icon(Icons.Default.Dns, contentDescription = null)
}

internal val lambda_15: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Discover Printers")
}

/**
 * The RowScope receiver fits slots that supply a Row scope, such as button content, not plain ()
 * -> Unit parameters.
 */
internal val lambda_16: @Composable RowScope.() -> Unit = {
    Text("Save Settings")
}

internal val lambda_17: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val lambda_18: @Composable () -> Unit = {
    Text("Package: com.zalnetix.posapp (DEBUG)")
}

/**
 * Unlike the debug variant above, this one takes a RowScope receiver, so the two are not
 * interchangeable.
 */
internal val lambda_19: @Composable RowScope.() -> Unit = {
    Text("Package: com.zalnetix.posapp")
}

internal val lambda_20: @Composable () -> Unit = {
    Text("App Information")
}
