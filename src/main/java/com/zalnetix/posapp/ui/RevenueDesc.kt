/*
 * Orders pairs by their Double second element, largest first, so 9.0 comes before 2.5.
 */
package com.zalnetix.posapp.ui

internal class RevenueDesc : Comparator<Pair<String, Double>> {
  override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = (b.second).compareTo(a.second)
}
