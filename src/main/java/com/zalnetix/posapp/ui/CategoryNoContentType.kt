/*
 * Ignores its argument and always returns null, so no item gets a content type.
 */
package com.zalnetix.posapp.ui

internal object CategoryNoContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
