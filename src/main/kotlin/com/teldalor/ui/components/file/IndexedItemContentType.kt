package com.teldalor.ui.components.file

// content type не задаётся: всегда null
private class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * items[index] is still evaluated, so a bad index throws first.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
