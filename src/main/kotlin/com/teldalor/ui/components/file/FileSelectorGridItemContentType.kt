/*
 * Turns a per-entry content-type function into an index-based lookup over the given list.
 */
package com.teldalor.ui.components.file

internal class FileSelectorGridItemContentType(
    private val contentType: (FileSelectorEntryUiModel) -> Any?,
    private val items: List<FileSelectorEntryUiModel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
