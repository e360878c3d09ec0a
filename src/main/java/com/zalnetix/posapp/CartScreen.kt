package com.zalnetix.posapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.zalnetix.posapp.data.CartItem

@Composable
fun CartScreen(activity: MainActivity, navController: NavController) {
    Text("Cart")
}

@Composable
fun CartItemRow(item: CartItem, activity: MainActivity) {
    Text(item.product.name)
}
