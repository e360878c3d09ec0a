package com.zalnetix.posapp

import com.zalnetix.posapp.data.CartItem

internal class CartItemsKey(
    val key: (CartItem) -> Any,
    val items: List<CartItem> // the field needs to be accessed by this lambda
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
