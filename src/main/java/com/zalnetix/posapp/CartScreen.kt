package com.zalnetix.posapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnetix.posapp.data.CartItem

/** The cart's lines and total, clearing it, and checkout. */
@Composable
fun CartScreen(activity: MainActivity, navController: NavController) {
    val showForwardDialog = remember { mutableStateOf(false) }
    val showCheckout = remember { mutableStateOf(false) }
    val items = activity.cartItems.value
    val total = items.sumOf { it.product.price * it.quantity }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cart") },
                navigationIcon = { CartScreenBackIcon(navController) },
                actions = { CartScreenDiscoverIcon(activity, showForwardDialog) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
            if (items.isEmpty()) Text("The cart is empty", modifier = Modifier.padding(8.dp))
            LazyColumn(modifier = Modifier.weight(1f)) {
                val content = CartItemRowContent(items, activity)
                items(
                    items.size,
                    CartItemsKey({ it.product.id }, items),
                    CartItemsContentType(CartItemsNoContentType, items)
                ) { index -> with(content) { invoke(index) } }
            }
            Text(String.format("Total: KES %.2f", total), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                OutlinedButton(onClick = { activity.clearCart() }, enabled = items.isNotEmpty()) { Text("Clear Cart") }
                Button(onClick = { showCheckout.value = true }, enabled = items.isNotEmpty()) { Text("Checkout") }
            }
        }
    }

    if (showCheckout.value) CheckoutDialog(activity, total) { showCheckout.value = false }

    // The tills that answered discovery; a tap forwards this cart to one.
    if (showForwardDialog.value) {
        AlertDialog(
            onDismissRequest = { showForwardDialog.value = false },
            title = { Text("Forward Cart") },
            text = {
                Column {
                    if (activity.discoveredDevices.value.isEmpty()) Text("Searching for other tills...")
                    activity.discoveredDevices.value.forEach { device ->
                        ListItem(
                            headlineContent = { Text(device.name) },
                            supportingContent = { Text(device.ip) },
                            modifier = Modifier.clickable {
                                activity.forwardCartToDevice(device)
                                showForwardDialog.value = false
                            }
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showForwardDialog.value = false }) { Text("Close") } }
        )
    }
}

/** Payment method, and for CASH the amount paid and the change; a CASH payment below the total is refused. */
@Composable
private fun CheckoutDialog(activity: MainActivity, total: Double, onClose: () -> Unit) {
    val method = remember { mutableStateOf("CASH") }
    val amountPaid = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val paid = amountPaid.value.toDoubleOrNull()

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Checkout") },
        text = {
            Column {
                Text(String.format("Total: KES %.2f", total), fontWeight = FontWeight.Bold)
                listOf("CASH", "MPESA", "BANK").forEach { option ->
                    Row(
                        modifier = Modifier.selectable(selected = method.value == option, onClick = { method.value = option }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = method.value == option, onClick = null)
                        Text(option)
                    }
                }
                if (method.value == "CASH") {
                    OutlinedTextField(
                        amountPaid.value, { amountPaid.value = it; error.value = null }, label = { Text("Amount Paid") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Text(String.format("Change: KES %.2f", ((paid ?: 0.0) - total).coerceAtLeast(0.0)))
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (method.value == "CASH") {
                    if (paid == null || paid < total) {
                        error.value = "Amount paid is less than the total"
                        return@TextButton
                    }
                    activity.sendSales("CASH", paid, paid - total)
                } else {
                    activity.sendSales(method.value, total, 0.0)
                }
                onClose()
            }) { Text("Pay") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
}

/** One cart line: name, unit price, line total, − and +, and a quantity that can be typed. */
@Composable
fun CartItemRow(item: CartItem, activity: MainActivity) {
    val quantity = remember(item.quantity) { mutableStateOf(item.quantity.toString()) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(item.product.name, fontWeight = FontWeight.Bold)
            Text(String.format("KES %.2f each", item.product.price), style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { activity.removeFromCart(item.product) }) {
                    Icon(Icons.Default.Remove, contentDescription = "Remove one ${item.product.name}")
                }
                OutlinedTextField(
                    value = quantity.value,
                    onValueChange = {
                        quantity.value = it
                        activity.updateCartItemQuantity(item.product.id, it)
                    },
                    modifier = Modifier.width(80.dp),
                    label = { Text("Qty") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                IconButton(onClick = { activity.addToCart(item.product) }) {
                    Icon(Icons.Default.Add, contentDescription = "Add one ${item.product.name}")
                }
                Text(String.format("KES %.2f", item.product.price * item.quantity), fontWeight = FontWeight.Bold)
            }
        }
    }
}
