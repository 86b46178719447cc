package com.teldalor.ui.components.dialog

class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item shares the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Read only to throw IndexOutOfBoundsException on a bad index; the value is discarded.
        items[index]
        return null
    }
}
