/*
 * Turns a key function of index and item into one of index alone.
 */
package com.teldalor.ui.screen.design

internal class FileListItemKey(
    private val key: (Int, ReferenceFileUiModel) -> Any,
    private val items: List<ReferenceFileUiModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
