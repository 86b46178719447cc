/*
 * Maps an index to the key computed for the item stored there.
 */
package com.teldalor.ui.screen.device

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
