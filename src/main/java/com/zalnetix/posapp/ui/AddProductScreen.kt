/*
 * Collects a new product's fields as text and builds a Product only when Add is pressed. Every
 * field is a remembered string state, so nothing is parsed while typing; the Add handler parses
 * price and stock, stores the first failed rule in formError, and hands a Product to onAddProduct
 * only when every rule passes. Categories come from the activity: they are requested once on
 * entry, listed in a dropdown, and a new one can be sent with addCategory.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalnetix.posapp.MainActivity
import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.Product

/**
 * The new product's fields and its category, chosen from the server's list or added to it. The
 * form refuses an empty name and a price or stock that is not a number.
 */
@Composable
fun AddProductScreen(activity: MainActivity, onAddProduct: (Product) -> Unit, onBack: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val stock = remember { mutableStateOf("") }
    val barcode = remember { mutableStateOf("") }
    val buyingPrice = remember { mutableStateOf("") }
    val wholesalePrice = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<Category?>(null) }
    val showCategories = remember { mutableStateOf(false) }
    val newCategory = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }
    // The decimal keyboard only suggests digits; pasted or typed text can still be anything, which
    // is why Add parses every number again.
    val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // Runs once per entry into the screen, not on each recomposition.
    LaunchedEffect(Unit) { activity.getCategories() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add Product") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            OutlinedTextField(name.value, { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Product Name") }, singleLine = true)
            OutlinedTextField(price.value, { price.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Price") }, singleLine = true, keyboardOptions = number)
            OutlinedTextField(stock.value, { stock.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Stock") }, singleLine = true, keyboardOptions = number)
            OutlinedTextField(barcode.value, { barcode.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Barcode") }, singleLine = true)
            OutlinedTextField(buyingPrice.value, { buyingPrice.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Buying Price") }, singleLine = true, keyboardOptions = number)
            OutlinedTextField(wholesalePrice.value, { wholesalePrice.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Wholesale Price") }, singleLine = true, keyboardOptions = number)

            // The Box makes the button the menu's anchor, so the dropdown opens at the button.
            Box(modifier = Modifier.padding(top = 8.dp)) {
                OutlinedButton(onClick = { showCategories.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Category: ${category.value?.name ?: "None"}")
                }
                DropdownMenu(expanded = showCategories.value, onDismissRequest = { showCategories.value = false }) {
                    // Reads activity.categories each time the menu composes, so categories that
                    // arrive after entry are listed without reopening the screen.
                    activity.categories.value.forEach { choice ->
                        DropdownMenuItem(text = { Text(choice.name) }, onClick = {
                            category.value = choice
                            showCategories.value = false
                        })
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newCategory.value, { newCategory.value = it }, modifier = Modifier.weight(1f), label = { Text("New Category") }, singleLine = true)
                // The text is trimmed before it is sent, and the field is cleared at once whatever
                // the activity does with it.
                Button(onClick = {
                    activity.addCategory(newCategory.value.trim())
                    newCategory.value = ""
                }, modifier = Modifier.padding(start = 8.dp)) { Text("Add Category") }
            }

            // Only the first failed rule is shown, and it stays until the next press of Add.
            formError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            // formError ends up null only when both parses succeeded, so the !! on price and stock
            // cannot throw. The Product gets id 0; a blank barcode becomes null; with no category
            // chosen, organizationId falls back to 0 and categoryId to null; buying and wholesale
            // prices that do not parse become null rather than errors.
            Button(
                onClick = {
                    val newPrice = price.value.toDoubleOrNull()
                    val newStock = stock.value.toIntOrNull()
                    formError.value = when {
                        // Rules are checked in this order and the first match wins: a blank name
                        // together with price "abc" reports only the missing name.
                        name.value.isBlank() -> "Product name is required"
                        newPrice == null -> "Price must be a number"
                        // toIntOrNull refuses a decimal point, so stock "12.5" fails here even
                        // though the keyboard offers one.
                        newStock == null -> "Stock must be a whole number"
                        else -> null
                    }
                    if (formError.value == null) onAddProduct(
                        Product(
                            id = 0, name = name.value.trim(), price = newPrice!!, stock = newStock!!,
                            barcode = barcode.value.trim().ifEmpty { null },
                            organizationId = category.value?.organizationId ?: 0,
                            categoryId = category.value?.id,
                            buyingPrice = buyingPrice.value.toDoubleOrNull(),
                            wholesalePrice = wholesalePrice.value.toDoubleOrNull()
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            ) { Text("Add") }
        }
    }
}
