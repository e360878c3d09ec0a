/*
 * Holds a device's name and IP string; it has no Moshi adapter annotation.
 */
package com.zalnetix.posapp.data

data class DiscoveredDevice(
    val name: String,
    val ip: String
)
