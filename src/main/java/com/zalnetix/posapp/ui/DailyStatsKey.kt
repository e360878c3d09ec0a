/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.zalnetix.posapp.ui

internal class DailyStatsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
