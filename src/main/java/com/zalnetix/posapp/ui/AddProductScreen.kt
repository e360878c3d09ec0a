package com.zalnetix.posapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zalnetix.posapp.MainActivity
import com.zalnetix.posapp.data.Product

@Composable
fun AddProductScreen(activity: MainActivity, onAddProduct: (Product) -> Unit, onBack: () -> Unit) {
    Text("Add Product")
}
