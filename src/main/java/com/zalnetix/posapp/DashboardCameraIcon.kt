/*
 * Scan button whose only effect is to set the shared camera-preview flag to true.
 */
package com.zalnetix.posapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun DashboardCameraIcon(showCameraPreview: MutableState<Boolean>) {
    // This button never clears the flag, so the caller holding the state must reset it.
    IconButton(onClick = { showCameraPreview.value = true }) {
        Icon(Icons.Default.CameraAlt, contentDescription = "Scan")
    }
}
