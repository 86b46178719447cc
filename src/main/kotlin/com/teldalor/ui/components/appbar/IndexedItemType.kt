package com.teldalor.ui.components.appbar

class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]

        // No content type is given for these items
        return null
    }
}
