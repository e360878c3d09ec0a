/*
 * Content-type lambda that returns null for any cart item given.
 */
package com.zalnetix.posapp

internal object CartItemsNoContentType : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
