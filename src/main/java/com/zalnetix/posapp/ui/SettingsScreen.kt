/*
 * Shows the settings screen and its two printer-picker dialogs. Each stored setting is read once
 * from SettingsManager into remembered mutable state. Those holders, a Bluetooth printer, a
 * network discovery helper and a permission launcher all go to SettingsScreenContent, which draws
 * inside the Scaffold. Because the same holder objects are shared with the content and the dialog
 * rows, a write from any of them is seen everywhere. The launcher's result opens the Bluetooth
 * dialog, and showNetworkDeviceDialog opens the network one.
 */
package com.zalnetix.posapp.ui

import android.bluetooth.BluetoothDevice
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalnetix.posapp.utils.BluetoothPrinter
import com.zalnetix.posapp.utils.NetworkPrinterDiscovery
import com.zalnetix.posapp.utils.SettingsManager

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBackPressed: () -> Unit) {
    // The context is passed to every SettingsManager read, to the printer helpers and to the
    // content and row composables.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // remember has no keys, so each getter runs only on first composition. A value changed
    // elsewhere while this screen stays composed is not reloaded here.
    val companyName = remember { mutableStateOf(SettingsManager.getCompanyName(context)) }
    val contactInfo = remember { mutableStateOf(SettingsManager.getContactInfo(context)) }
    val address = remember { mutableStateOf(SettingsManager.getAddress(context)) }
    val thankYouMessage = remember { mutableStateOf(SettingsManager.getThankYouMessage(context)) }
    // M-Pesa Settings
    val mpesaType = remember { mutableStateOf(SettingsManager.getMpesaType(context)) }
    val paybillNumber = remember { mutableStateOf(SettingsManager.getPaybillNumber(context)) }
    val paybillAccount = remember { mutableStateOf(SettingsManager.getPaybillAccount(context)) }
    val paybillBusiness = remember { mutableStateOf(SettingsManager.getPaybillBusiness(context)) }
    val tillNumber = remember { mutableStateOf(SettingsManager.getTillNumber(context)) }
    val tillBusiness = remember { mutableStateOf(SettingsManager.getTillBusiness(context)) }
    val showMpesaOnReceipt = remember { mutableStateOf(SettingsManager.showMpesaOnReceipt(context)) }
    val doubleReceiptPrint = remember { mutableStateOf(SettingsManager.isDoubleReceiptPrint(context)) }

    // Printer Settings
    val printerType = remember { mutableStateOf(SettingsManager.getPrinterType(context)) }
    // A null stored value becomes an empty string, so the state always holds a non-null String.
    val printerAddress = remember { mutableStateOf(SettingsManager.getPrinterAddress(context) ?: "") }
    val networkPrinterIp = remember { mutableStateOf(SettingsManager.getNetworkPrinterIp(context) ?: "") }

    // In this function, only the permission callback sets this to true, and closing the dialog
    // sets it back to false.
    val showDeviceDialog = remember { mutableStateOf(false) }
    // Remembering the printer keeps one instance across recompositions. That instance is both used
    // by the callback and handed to the content.
    val printer = remember { BluetoothPrinter(context) }
    // This starts empty and is filled only after permissions are granted, so the dialog never
    // shows a list loaded without permission.
    val pairedDevices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }

    val showNetworkDeviceDialog = remember { mutableStateOf(false) }
    // One discovery instance is kept so that the dialog's dismiss and Close handlers stop the same
    // scan that is running.
    val discovery = remember { NetworkPrinterDiscovery(context) }
    // Compared by reference, so that a scan's list, empty until printers resolve, replaces the empty one.
    val discoveredPrinters = remember { mutableStateOf<List<Pair<String, String>>>(emptyList(), referentialEqualityPolicy()) }

    // Permission Launcher
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (!permissions.values.all { it }) {
            // If any requested permission is denied, the callback shows a toast and returns early.
            // Example: a result of {first: true, second: false} fails all, so pairedDevices stays
            // as it was and the dialog does not open.
            Toast.makeText(context, "Bluetooth permissions required", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        // If permissions granted, load devices
        pairedDevices.value = printer.getPairedDevices()
        // The flag is set only after the device list is assigned, so the dialog's first frame
        // already shows the loaded devices.
        showDeviceDialog.value = true
    }

    // The value SettingsScreenContent returns is invoked with the Scaffold's inner padding, so it
    // yields a function of the padding values.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        // The back action uses a check-mark icon, and its description reads Back
                        // for accessibility.
                        Icon(Icons.Default.Check, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        SettingsScreenContent(
            scrollState = scrollState,
            context = context,
            bluetoothPrinter = printer,
            permissionLauncher = launcher,
            onBackPressed = onBackPressed,
            companyName = companyName,
            contactInfo = contactInfo,
            address = address,
            thankYouMessage = thankYouMessage,
            showMpesa = showMpesaOnReceipt,
            mpesaType = mpesaType,
            paybillBusiness = paybillBusiness,
            paybillAccount = paybillAccount,
            paybillNumber = paybillNumber,
            tillNumber = tillNumber,
            tillBusiness = tillBusiness,
            doublePrint = doubleReceiptPrint,
            printerType = printerType,
            pairedDevices = pairedDevices,
            showDeviceDialog = showDeviceDialog,
            networkDiscovery = discovery,
            showNetworkDeviceDialog = showNetworkDeviceDialog,
            discoveredPrinters = discoveredPrinters,
            networkPrinterIp = networkPrinterIp,
            selectedPrinterAddress = printerAddress
        )(padding)
    }

    // This is declared after the Scaffold, so the dialog overlays the screen while the flag is
    // true.
    if (showDeviceDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeviceDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showDeviceDialog.value = false }) {
                    Text("Close")
                }
            },
            title = { Text("Select Printer") },
            text = {
                if (pairedDevices.value.isEmpty()) {
                    // This text shows when the paired list is empty, including when the permission
                    // callback returned no devices.
                    Text("No paired Bluetooth devices found. Please pair your printer in Android Settings first.")
                } else {
                    LazyColumn {
                        // Each row receives the shared printerAddress and showDeviceDialog
                        // holders, which are the same objects this screen reads.
                        items(pairedDevices.value) { device ->
                            PairedDeviceRow(
                                device = device,
                                context = context,
                                printerAddress = printerAddress,
                                showDeviceDialog = showDeviceDialog
                            )
                        }
                    }
                }
            }
        )
    }

    // Both the dismiss handler and Close call stopDiscovery before hiding the dialog, so no scan
    // is left running when it disappears.
    if (showNetworkDeviceDialog.value) {
        AlertDialog(
            onDismissRequest = { 
                discovery.stopDiscovery()
                showNetworkDeviceDialog.value = false 
            },
            confirmButton = {
                TextButton(onClick = { 
                    discovery.stopDiscovery()
                    showNetworkDeviceDialog.value = false 
                }) {
                    Text("Close")
                }
            },
            title = { Text("Select Network Printer") },
            text = {
                if (discoveredPrinters.value.isEmpty()) {
                    // Nothing here times out, so the spinner stays for as long as the discovered
                    // list is empty.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(8.dp))
                            Text("Searching for printers...")
                        }
                    }
                } else {
                    LazyColumn {
                        // Each Pair is destructured with the first value as the IP and the second
                        // as the display name.
                        items(discoveredPrinters.value) { (ip, name) ->
                            DiscoveredPrinterRow(
                                ip = ip,
                                name = name,
                                discovery = discovery,
                                networkPrinterIp = networkPrinterIp,
                                showNetworkDeviceDialog = showNetworkDeviceDialog
                            )
                        }
                    }
                }
            }
        )
    }
}
