package com.zalnetix.posapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalnetix.posapp.data.CartItem
import com.zalnetix.posapp.data.Product

internal class DashboardProductItemContent(
    val items: List<Product>, // the field needs to be accessed by this composable
    val mainActivity: MainActivity, // Need to pass down mainActivity for addToCart and removeFromCart
    val cartItems: MutableState<List<CartItem>> // needed for ProductCard
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val product = items[index]
        // Matched by id rather than object equality; null means the product is not in the cart,
        // and repeated ids resolve to the first entry.
        val cartItem = cartItems.value.find { it.product.id == product.id }
        // Each callback captures this product, not the index.
        ProductCard(
            product = product,
            cartItem = cartItem,
            onAddToCart = { mainActivity.addToCart(product) },
            onRemoveFromCart = { mainActivity.removeFromCart(product) },
            onEditProduct = { mainActivity.editingProduct.value = product }
        )
    }
}
