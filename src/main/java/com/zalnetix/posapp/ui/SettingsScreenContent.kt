/*
 * Renders a scrolling settings form for receipt text, M-Pesa payment details and printer
 * connection, reading and writing MutableState holders that the caller owns, so edits survive
 * recomposition and are visible outside this class. invoke builds one column from top to bottom:
 * store fields, then an M-Pesa section shown only while its checkbox is on, with sub-fields chosen
 * by a type string, then printer options that switch between a Bluetooth device card and a network
 * IP field. The Bluetooth card checks runtime permissions before it asks BluetoothPrinter for
 * paired devices. The network search button fills discoveredPrinters from NetworkPrinterDiscovery.
 * Nothing is persisted until the Save button passes the form values to SettingsManager and then
 * calls onBackPressed.
 */
package com.zalnetix.posapp.ui

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zalnetix.posapp.utils.BluetoothPrinter
import com.zalnetix.posapp.utils.NetworkPrinterDiscovery
import com.zalnetix.posapp.utils.SettingsManager

/**
 * Holds no state of its own: every field is a holder or helper passed in by the caller. The invoke
 * operator lets an instance be called like a composable function, for example content(padding).
 * This class only ever sets showDeviceDialog and showNetworkDeviceDialog to true and never clears
 * them.
 */
internal class SettingsScreenContent(
    private val scrollState: ScrollState,
    private val context: Context,
    private val bluetoothPrinter: BluetoothPrinter,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val onBackPressed: () -> Unit,
    private val companyName: MutableState<String>,
    private val contactInfo: MutableState<String>,
    private val address: MutableState<String>,
    private val thankYouMessage: MutableState<String>,
    private val showMpesa: MutableState<Boolean>,
    private val mpesaType: MutableState<String>,
    private val paybillNumber: MutableState<String>,
    private val paybillBusiness: MutableState<String>,
    private val paybillAccount: MutableState<String>,
    private val tillNumber: MutableState<String>,
    private val tillBusiness: MutableState<String>,
    private val doublePrint: MutableState<Boolean>,
    private val printerType: MutableState<String>,
    private val pairedDevices: MutableState<List<BluetoothDevice>>,
    private val showDeviceDialog: MutableState<Boolean>,
    private val selectedPrinterAddress: MutableState<String>,
    private val networkPrinterIp: MutableState<String>,
    private val networkDiscovery: NetworkPrinterDiscovery,
    private val discoveredPrinters: MutableState<List<Pair<String, String>>>,
    private val showNetworkDeviceDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding applies the caller's insets, and the second padding adds a 16dp
        // margin. Because verticalScroll comes after both, the margins sit outside the scrolling
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(scrollState)
        ) {
            Text("Store Information", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // Each field writes to its holder on every keystroke with no trimming or validation,
            // so blank or whitespace values are kept and saved exactly as typed.
            OutlinedTextField(companyName.value, { companyName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Store Name") })
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(contactInfo.value, { contactInfo.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Phone Number") })
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(address.value, { address.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Address") })
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(thankYouMessage.value, { thankYouMessage.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Thank You Message") })
            
            Spacer(modifier = Modifier.height(24.dp))
            Text("M-Pesa Receipt Details", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(showMpesa.value, { showMpesa.value = it })
                Text("Show M-Pesa on Receipt")
            }
            // Unchecking the box only hides the type choice and its fields. Their values stay in
            // state and are still passed to saveSettings on save.
            if (showMpesa.value) {
                Text("Type:")
                Row {
                    // The type is one of three literal strings: "none", "paybill" or "till". A
                    // value that matches none of them selects no radio button and shows no
                    // sub-fields.
                    RadioButton(mpesaType.value == "none", { mpesaType.value = "none" })
                    Text("None", modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp))
                    RadioButton(mpesaType.value == "paybill", { mpesaType.value = "paybill" })
                    Text("Paybill", modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp))
                    RadioButton(mpesaType.value == "till", { mpesaType.value = "till" })
                    Text("Till", modifier = Modifier.align(Alignment.CenterVertically))
                }
                // Paybill and till details use separate holders, so switching the type does not
                // clear the other set, and both sets are saved regardless of the chosen type.
                if (mpesaType.value == "paybill") {
                    OutlinedTextField(paybillNumber.value, { paybillNumber.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Paybill Number") })
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(paybillBusiness.value, { paybillBusiness.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Business Name") })
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(paybillAccount.value, { paybillAccount.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Account Number") })
                } else if (mpesaType.value == "till") {
                    OutlinedTextField(tillNumber.value, { tillNumber.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Till Number") })
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(tillBusiness.value, { tillBusiness.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Business Name") })
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text("Printer Settings", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(doublePrint.value, { doublePrint.value = it })
                Text("Print 2 Copies Automatically")
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text("Connection Type:")
            Row {
                // printerType is compared against "bluetooth" and "network". Any other value
                // leaves both radios unselected but still reaches the else branch below, which
                // shows the network IP field.
                RadioButton(printerType.value == "bluetooth", { printerType.value = "bluetooth" })
                Text("Bluetooth", modifier = Modifier.align(Alignment.CenterVertically).padding(end = 16.dp))
                RadioButton(printerType.value == "network", { printerType.value = "network" })
                Text("Network (WIFI/LAN)", modifier = Modifier.align(Alignment.CenterVertically))
            }
            Spacer(modifier = Modifier.height(8.dp))
            if (printerType.value == "bluetooth") {
                Card(
                    onClick = {
                        val permissionsToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Android 12 (API 31, VERSION_CODES.S) uses BLUETOOTH_SCAN and
                            // BLUETOOTH_CONNECT. Earlier versions use the legacy BLUETOOTH and
                            // BLUETOOTH_ADMIN permissions plus fine location.
                            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                        } else {
                            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        val missingPermissions =
                            permissionsToRequest.filter {
                                // Keeps only the permissions not yet granted. An empty result
                                // means every required permission is already held. For example, on
                                // API 31 with only CONNECT granted, the list holds just SCAN.
                                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                            }
                        if (missingPermissions.isEmpty()) {
                            // The paired list is fetched fresh on each click, before the dialog
                            // flag is raised, so the dialog sees the current list.
                            pairedDevices.value = bluetoothPrinter.getPairedDevices()
                            showDeviceDialog.value = true
                        } else {
                            // Requests the whole permission array, not just the missing ones. This
                            // branch leaves pairedDevices and the dialog flag unchanged; they are
                            // only set by a later click that finds nothing missing.
                            permissionLauncher.launch(permissionsToRequest)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Shows the stored address once one is set, and the prompt while it is empty.
                    Text(
                        if (selectedPrinterAddress.value.isEmpty()) "Select Paired Device" else "Device Selected: ${selectedPrinterAddress.value}", 
                        modifier = Modifier.padding(16.dp)
                    )
                }
            } else {
                // The IP text is not checked for format here and is saved exactly as typed.
                OutlinedTextField(
                    value = networkPrinterIp.value,
                    onValueChange = { networkPrinterIp.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Printer IP (port 9100)") },
                    placeholder = { Text("e.g. 192.168.1.100") },
                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                    trailingIcon = {
                        if (networkDiscovery.isDiscovering.value) {
                            // While discovery is running, the spinner replaces the search button,
                            // so this button cannot start another scan until isDiscovering becomes
                            // false.
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        } else {
                            // scanForPrinters is called directly in the click handler and its
                            // return value is assigned right away, before the dialog flag is set.
                            // The dialog therefore opens with whatever list that call returned.
                            IconButton(onClick = { discoveredPrinters.value = networkDiscovery.scanForPrinters(); showNetworkDeviceDialog.value = true }) {
                                Icon(Icons.Default.Search, contentDescription = "Search Network")
                            }
                        }
                    }
                )
                Text(
                    "Note: Port 9100 is used by default.",
                    modifier = Modifier.padding(start = 8.dp, top = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
            // Saving happens only here, so leaving the screen by another route discards the edits.
            // onBackPressed runs after all three save calls and the toast have been issued.
            Button(
                onClick = {
                    SettingsManager.saveSettings(context, companyName.value, contactInfo.value, address.value, thankYouMessage.value, mpesaType.value, paybillNumber.value, paybillAccount.value, paybillBusiness.value, tillNumber.value, tillBusiness.value, showMpesa.value, doublePrint.value)
                    SettingsManager.savePrinterType(context, printerType.value)
                    SettingsManager.saveNetworkPrinterIp(context, networkPrinterIp.value)
                    Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show()
                    onBackPressed()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Save Settings")
            }
        }
    }
}
