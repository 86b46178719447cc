/*
 * Turns a key function that takes an index and an item into a lookup by index alone over a fixed
 * list.
 */
package com.teldalor.ui.screen.device

private class IndexedItemKeyLookup<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
