/*
 * Request body tagged "updateProduct" that wraps one whole Product as its data.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateProductRequest(
    val type: String = "updateProduct",
    val data: Product
)
