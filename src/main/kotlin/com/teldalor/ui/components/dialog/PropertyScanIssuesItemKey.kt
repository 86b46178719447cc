/*
 * Builds each lazy-list item key by calling key with the index and the item at that index.
 */
package com.teldalor.ui.components.dialog

class PropertyScanIssuesItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
