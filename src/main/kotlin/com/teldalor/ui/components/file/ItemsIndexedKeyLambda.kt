package com.teldalor.ui.components.file

import com.teldalor.data.file.FileSimpleInfo

/**
 * Maps an index of the lazy list to the key of the item at that index.
 */
internal class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: FileSimpleInfo) -> Any,
    private val items: List<FileSimpleInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // get throws IndexOutOfBoundsException unless index is in 0 until items.size.
        return key(index, items.get(index))
    }
}
