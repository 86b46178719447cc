/*
 * Adapts a key function that also takes the entry into an index-only one, looking the entry up in
 * items.
 */
package com.teldalor.ui.screen.file

private class IndexedItemKey(
    private val key: (Int, FileListEntry) -> Any,
    private val items: List<FileListEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
