package com.teldalor.ui.components.drawer

// Every item shares the same (null) content type.
public class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Ignores the item's value, so every index maps to one content type and all rows share a reuse
     * pool; a bad index still throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { item -> null }
}
