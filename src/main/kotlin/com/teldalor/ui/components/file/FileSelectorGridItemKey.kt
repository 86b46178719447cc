/*
 * Turns a per-entry key function into an index-based key lookup over the given list.
 */
package com.teldalor.ui.components.file

internal class FileSelectorGridItemKey(
    private val key: (FileSelectorEntryUiModel) -> Any,
    private val items: List<FileSelectorEntryUiModel>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
