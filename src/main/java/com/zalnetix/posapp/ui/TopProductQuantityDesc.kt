/*
 * Orders entries by the Triple's Int first value, highest first, so 7 comes before 3; equal values
 * compare as 0.
 */
package com.zalnetix.posapp.ui

internal class TopProductQuantityDesc : Comparator<Pair<String, Triple<Int, Double, Double>>> {
  override fun compare(a: Pair<String, Triple<Int, Double, Double>>, b: Pair<String, Triple<Int, Double, Double>>): Int = (b.second.first).compareTo(a.second.first)
}
