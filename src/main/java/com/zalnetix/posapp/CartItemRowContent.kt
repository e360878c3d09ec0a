package com.zalnetix.posapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalnetix.posapp.data.CartItem

internal class CartItemRowContent(
    val items: List<CartItem>, // the field needs to be accessed by this composable
    val mainActivity: MainActivity // Need to pass down mainActivity for CartItemRow
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Reads from the list held since construction, so a replaced list needs a new instance.
        val item = items[index]
        CartItemRow(item, mainActivity)
    }
}
