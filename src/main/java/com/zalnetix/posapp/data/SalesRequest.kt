/*
 * Request body tagged "sales" that sends sold items, one payment method (CASH by default) and an
 * optional customer id.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SalesRequest(
    val type: String = "sales",
    val data: List<Sale>,
    val paymentMethod: String = "CASH",
    val customerId: Long? = null
)
