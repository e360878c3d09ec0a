package com.zalnetix.posapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnetix.posapp.utils.NetworkPrinterDiscovery

@Composable
fun PairedDeviceRow(device: BluetoothDevice, context: Context, printerAddress: MutableState<String>, showDeviceDialog: MutableState<Boolean>) {
    Text(device.address)
}

@Composable
fun DiscoveredPrinterRow(ip: String, name: String, discovery: NetworkPrinterDiscovery, networkPrinterIp: MutableState<String>, showNetworkDeviceDialog: MutableState<Boolean>) {
    Text(name)
}
