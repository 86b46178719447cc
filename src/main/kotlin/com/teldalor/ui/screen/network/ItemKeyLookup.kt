/*
 * Adapts an item-based key function to lookups by index into items.
 */
package com.teldalor.ui.screen.network

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
