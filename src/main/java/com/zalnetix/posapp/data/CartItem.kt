/*
 * Pairs a Product with a quantity; it has no Moshi annotation, so no adapter is generated.
 */
package com.zalnetix.posapp.data

data class CartItem(
    val product: Product,
    val quantity: Int
)
