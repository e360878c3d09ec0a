package com.zalnetix.posapp

import com.zalnetix.posapp.data.CartItem

internal class CartItemsContentType(
    val contentType: (CartItem) -> Any?,
    val items: List<CartItem> // the field needs to be accessed by this lambda
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw; a null content type is returned as is.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
