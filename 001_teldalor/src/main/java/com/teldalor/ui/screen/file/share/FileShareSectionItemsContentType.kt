/*
 * Maps a grid index to its item, then returns that item's content type.
 */
package com.teldalor.ui.screen.file.share

internal class FileShareSectionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(invokeIndex: Int): Any? = contentType(items[invokeIndex])
}
