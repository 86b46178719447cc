package com.teldalor.ui.screen.file

/**
 * Adapts the grid's index callback to one fixed content type.
 */
class ItemsIndexedContentTypeFunction(
    private val items: List<FileListEntry>,
    private val itemContentType: FileListContentType,
) : (Int) -> Any {
    // Every entry shares the same content type; the entry is still read by index
    override fun invoke(index: Int): Any = items[index].let { itemContentType }
}
