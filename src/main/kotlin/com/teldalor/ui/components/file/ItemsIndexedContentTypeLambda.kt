package com.teldalor.ui.components.file

import com.teldalor.data.file.FileSimpleInfo

/**
 * Content type of the lazy list item at an index; items have no content type.
 */
internal class ItemsIndexedContentTypeLambda(
    private val items: List<FileSimpleInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index still throws, as the key does.
        items.get(index)
        return null
    }
}
