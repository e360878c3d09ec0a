/*
 * Wraps a Product in a Moshi-serialized message whose type defaults to addProduct.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AddProductRequest(
    val type: String = "addProduct",
    val data: Product
)
