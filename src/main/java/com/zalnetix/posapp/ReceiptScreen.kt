package com.zalnetix.posapp

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnetix.posapp.utils.PdfGenerator
import com.zalnetix.posapp.utils.SettingsManager

/** The last sale's receipt, with print, share as PDF and a way back to a new sale. */
@Composable
fun ReceiptScreen(activity: MainActivity, navController: NavController) {
    val context = LocalContext.current
    val receiptNumber = activity.lastReceiptNumber.value ?: ""
    val items = activity.lastSoldItems.value

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Receipt", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Receipt No: $receiptNumber")
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        items.forEach { item ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${item.product.name} x${item.quantity}", modifier = Modifier.weight(1f))
                Text(String.format("KES %.2f", item.product.price * item.quantity))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        ReceiptLine("Total", String.format("KES %.2f", activity.lastTotal.value))
        ReceiptLine("Payment", activity.lastPaymentMethod.value)
        ReceiptLine("Amount Paid", String.format("KES %.2f", activity.lastAmountPaid.value))
        ReceiptLine("Change", String.format("KES %.2f", activity.lastChange.value))
        ReceiptLine("Cashier", activity.currentUser.value ?: "")

        Button(
            onClick = {
                if (SettingsManager.getPrinterType(context) == "network") {
                    val ip = SettingsManager.getNetworkPrinterIp(context)
                    if (ip.isNullOrEmpty()) Toast.makeText(context, "No network printer set", Toast.LENGTH_SHORT).show()
                    else activity.printNetworkReceipt(ip)
                } else {
                    val address = SettingsManager.getPrinterAddress(context)
                    if (address.isNullOrEmpty()) Toast.makeText(context, "No printer selected", Toast.LENGTH_SHORT).show()
                    else activity.printBluetoothReceipt(address)
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
        ) { Text("Print") }
        OutlinedButton(
            onClick = {
                PdfGenerator.generateReceipt(
                    context, receiptNumber, items, activity.lastTotal.value,
                    activity.lastAmountPaid.value, activity.lastChange.value, activity.currentUser.value
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Share PDF") }
        OutlinedButton(
            onClick = { navController.popBackStack("dashboard", inclusive = false) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("New Sale") }
    }
}

@Composable
private fun ReceiptLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}
