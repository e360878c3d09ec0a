/*
 * Moshi-parsed product list with type, status and paging fields; every field is required because
 * none has a default.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductsResponse(
    val type: String,
    val status: String,
    val products: List<Product>,
    val page: Int,
    val size: Int,
    val total: Int
)
