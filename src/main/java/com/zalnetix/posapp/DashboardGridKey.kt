package com.zalnetix.posapp

import com.zalnetix.posapp.data.Product

internal class DashboardGridKey(
    val key: (Product) -> Any,
    val items: List<Product> // the field needs to be accessed by this lambda
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
