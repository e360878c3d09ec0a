/*
 * Holds top-level composable lambdas that supply slot content (titles, field labels, sample
 * placeholders, icons and button text) for server, printer and app-information settings. Each
 * value is built once when the file's class loads, so callers pass the same lambda instance on
 * every recomposition.
 */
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

internal val settingsTitle: @Composable () -> Unit = {
    Text("Settings")
}

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back")
}

/**
 * The typography is read when the lambda runs, so it follows whichever MaterialTheme surrounds the
 * call site.
 */
internal val serverConfigurationTitle: @Composable () -> Unit = {
    Text("Server Configuration", style = MaterialTheme.typography.titleMedium)
}

internal val apiEndpointLabel: @Composable () -> Unit = {
    Text("API Endpoint URL")
}

/**
 * Only shows sample text inside an empty field; it supplies no value itself.
 */
internal val apiEndpointPlaceholder: @Composable () -> Unit = {
    Text("https://api.pos.example/")
}

internal val authTokenLabel: @Composable () -> Unit = {
    Text("Auth Token (optional)")
}

internal val authTokenPlaceholder: @Composable () -> Unit = {
    Text("Bearer token for API access")
}

internal val printerConfigurationTitle: @Composable () -> Unit = {
    Text("Printer Configuration", style = MaterialTheme.typography.titleMedium)
}

internal val printerIpLabel: @Composable () -> Unit = {
    Text("Printer IP Address")
}

internal val printerIpPlaceholder: @Composable () -> Unit = {
    Text("192.168.1.201")
}

internal val printerPortLabel: @Composable () -> Unit = {
    Text("Printer Port")
}

internal val printerPortPlaceholder: @Composable () -> Unit = {
    Text("9100")
}

internal val checkForUpdatesText: @Composable () -> Unit = {
    Text("Check for Updates")
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
internal val serverIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Dns, contentDescription = null)
}

/**
 * Unlike serverIcon, this carries a description, so screen readers announce it.
 */
internal val discoverPrintersIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Discover Printers")
}

/**
 * The RowScope receiver matches slots such as the Material3 Button content parameter.
 */
internal val saveSettingsText: @Composable RowScope.() -> Unit = {
    Text("Save Settings")
}

internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val debugPackageText: @Composable () -> Unit = {
    Text("Package: com.zalnetix.posapp (DEBUG)")
}

/**
 * Unlike debugPackageText, this takes a RowScope receiver, so the two fit different slot types and
 * cannot be swapped directly.
 */
internal val packageText: @Composable RowScope.() -> Unit = {
    Text("Package: com.zalnetix.posapp")
}

internal val appInformationText: @Composable () -> Unit = {
    Text("App Information")
}
