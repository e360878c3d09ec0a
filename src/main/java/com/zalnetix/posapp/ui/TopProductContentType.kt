/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.zalnetix.posapp.ui

internal class TopProductContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
