/*
 * Holds one sold item as read from JSON through a Moshi-generated adapter, with three fields
 * mapped from differently named JSON keys.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * If costPrice or profit is absent, it becomes null; if paymentMethod is absent, it becomes CASH.
 */
@JsonClass(generateAdapter = true)
data class SaleReport(
    val id: Long,
    val productName: String,
    val price: Double,
    val quantity: Int,
    @Json(name = "clientIdentifier") val soldBy: String,
    @Json(name = "timestamp") val date: String,
    val costPrice: Double? = null,
    val profit: Double? = null,
    @Json(name = "paymentMethod") val paymentType: String? = "CASH"
)
