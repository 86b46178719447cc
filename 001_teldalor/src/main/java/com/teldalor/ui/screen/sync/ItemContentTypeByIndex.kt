/*
 * Turns a per-item content type into an index lookup over items.
 */
package com.teldalor.ui.screen.sync

internal inline fun <T> itemContentTypeByIndex(
    items: List<T>,
    crossinline contentType: (T) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
