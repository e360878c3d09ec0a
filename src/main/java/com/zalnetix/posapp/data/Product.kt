/*
 * Moshi-serialized product record; barcode, categoryId, buyingPrice and wholesalePrice are
 * nullable and default to null when missing from JSON.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Product(
    val id: Long,
    val name: String,
    val price: Double,
    val stock: Int,
    val barcode: String? = null,
    val organizationId: Long,
    val categoryId: Long? = null,
    val buyingPrice: Double? = null,
    val wholesalePrice: Double? = null
)
