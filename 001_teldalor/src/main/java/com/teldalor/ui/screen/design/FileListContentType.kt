/*
 * Gives every list index a null content type after reading that item.
 */
package com.teldalor.ui.screen.design

internal class FileListContentType(
    private val items: List<ReferenceFileUiModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
