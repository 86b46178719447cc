/*
 * Builds each grid item key from its index and the entry stored there.
 */
package com.teldalor.ui.screen.file

class ItemsIndexedKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<FileListEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
