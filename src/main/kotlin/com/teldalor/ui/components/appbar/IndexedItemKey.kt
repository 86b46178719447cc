/*
 * Turns an (index, item) key function into an index-only one. Indices outside items throw.
 */
package com.teldalor.ui.components.appbar

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
