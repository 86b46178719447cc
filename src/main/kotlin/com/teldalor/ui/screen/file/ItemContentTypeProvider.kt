package com.teldalor.ui.screen.file

/**
 * Gives every index the same content type, so all entries share one reuse pool.
 */
private class ItemContentTypeProvider(
    private val items: List<FileListEntry>,
    private val itemContentType: FileListContentType,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Every entry shares one content type; the lookup still checks the index.
        items[index]
        return itemContentType
    }
}
