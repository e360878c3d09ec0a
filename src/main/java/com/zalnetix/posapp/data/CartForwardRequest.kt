/*
 * Moshi-serialized message that carries a cart's Sale lines with sender details, and whose type
 * defaults to CART_FORWARD.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CartForwardRequest(
    val type: String = "CART_FORWARD",
    val cartId: String,
    val sender: String,
    val senderIp: String,
    val items: List<Sale>
)
