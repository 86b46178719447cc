package com.teldalor.ui.screen.sync

// Maps an item index to the content type of the item at that index.
class LazyItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * contentType may return null; the index must be within items.
     */
    override fun invoke(index: Int) =
        contentType(items[index])
}
