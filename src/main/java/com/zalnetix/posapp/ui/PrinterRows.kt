/*
 * Draws the two kinds of row in the printer choice dialogs, one for a paired Bluetooth device and
 * one for a printer found on the network. Each row writes its choice into a state the caller owns
 * and closes its dialog by clearing the caller's visibility flag.
 */
package com.zalnetix.posapp.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zalnetix.posapp.utils.NetworkPrinterDiscovery
import com.zalnetix.posapp.utils.SettingsManager

/** A paired Bluetooth device; a tap makes it the receipt printer and closes the dialog. */
@SuppressLint("MissingPermission")
@Composable
fun PairedDeviceRow(device: BluetoothDevice, context: Context, printerAddress: MutableState<String>, showDeviceDialog: MutableState<Boolean>) {
    // The check mark appears only on the row whose address equals printerAddress.
    ListItem(
        headlineContent = { Text(device.name ?: "Unknown device") },
        supportingContent = { Text(device.address) },
        trailingContent = {
            if (printerAddress.value == device.address) Icon(Icons.Default.CheckCircle, contentDescription = "Selected")
        },
        modifier = Modifier.clickable {
            // The address goes to SettingsManager.savePrinterAddress and is also written into
            // printerAddress, so the screen shows the choice without reading it back.
            SettingsManager.savePrinterAddress(context, device.address)
            printerAddress.value = device.address
            showDeviceDialog.value = false
        }
    )
}

/** A printer found on the network; a tap puts its IP in the field, stops discovery and closes the dialog. */
@Composable
fun DiscoveredPrinterRow(ip: String, name: String, discovery: NetworkPrinterDiscovery, networkPrinterIp: MutableState<String>, showNetworkDeviceDialog: MutableState<Boolean>) {
    ListItem(
        headlineContent = { Text(name) },
        supportingContent = { Text(ip) },
        leadingContent = { Icon(Icons.Default.Print, contentDescription = null) },
        modifier = Modifier.clickable {
            networkPrinterIp.value = ip
            // Discovery is stopped before the dialog closes, so the search ends once a printer is
            // picked.
            discovery.stopDiscovery()
            showNetworkDeviceDialog.value = false
        }
    )
}
