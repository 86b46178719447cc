/*
 * Turns an index into a key by calling key with that index and items[index].
 */
package com.teldalor.ui.screen.device

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(index, item)
    }
}
