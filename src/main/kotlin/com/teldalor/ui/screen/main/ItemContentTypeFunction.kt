package com.teldalor.ui.screen.main

// Maps an item index to the content type of the item at that index.
internal class ItemContentTypeFunction(
        private val contentType: (Any) -> Any?,
        private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie within the items list; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
