/*
 * Turns an item content-type selector into an index-based lookup over a list.
 */
package com.teldalor.ui.screen.main

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemContentTypeFunction(
    crossinline contentType: (Any?) -> Any?,
    items: List<Any?>
) = { index: Int -> contentType(items[index]) }
