/*
 * Moshi-serialized category record, linked to an organization through organizationId.
 */
package com.zalnetix.posapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Category(
    val id: Long,
    val name: String,
    val organizationId: Long
)
