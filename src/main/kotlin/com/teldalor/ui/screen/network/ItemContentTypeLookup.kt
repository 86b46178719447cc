/*
 * Adapts an item-based contentType function to lookups by index into items.
 */
package com.teldalor.ui.screen.network

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
