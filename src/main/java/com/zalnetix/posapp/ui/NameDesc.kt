/*
 * Orders pairs by their String first element in reverse natural order, so "b" comes before "a".
 */
package com.zalnetix.posapp.ui

internal class NameDesc : Comparator<Pair<String, Double>> {
  override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = (b.first).compareTo(a.first)
}
