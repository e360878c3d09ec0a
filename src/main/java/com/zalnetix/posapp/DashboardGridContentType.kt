package com.zalnetix.posapp

import com.zalnetix.posapp.data.Product

internal class DashboardGridContentType(
    val contentType: (Product) -> Any?,
    val items: List<Product> // the field needs to be accessed by this lambda
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw; a null content type is returned as is.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
