/*
 * Moshi-serialized sale line in which paymentType defaults to CASH.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Sale(
    @Json(name = "name") val productName: String,
    val price: Double,
    val quantity: Int,
    val paymentType: String = "CASH"
)
