/*
 * Top-bar action button that asks the activity to discover devices and raises the forward-dialog
 * flag.
 */
package com.zalnetix.posapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CartScreenDiscoverIcon(activity: MainActivity, showForwardDialog: MutableState<Boolean>) {
    // discoverDevices is called before the flag is set, and this button never clears the flag, so
    // the state's owner must reset it.
    IconButton(onClick = {
        activity.discoverDevices()
        showForwardDialog.value = true
    }) {
        Icon(Icons.Filled.CastConnected, contentDescription = "Forward Bill")
    }
}
