/*
 * Turns an (index, item) key function into a key lookup by index alone.
 */
package com.teldalor.ui.components.dialog

class IndexedItemKey<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * An out-of-range index throws before the key function runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
