/*
 * Adapts a span function keyed by product to the index-based form a lazy grid calls, reading
 * items[index].
 */
package com.zalnetix.posapp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnetix.posapp.data.Product

internal class DashboardGridSpan(
    val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
    val items: List<Product> // the field needs to be accessed by this lambda
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index 2 yields span(scope, items[2]), and an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span.invoke(scope, items[index])
}
