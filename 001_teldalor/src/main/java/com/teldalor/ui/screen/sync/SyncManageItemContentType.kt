/*
 * Maps a grid index to the content type computed for the item at that index.
 */
package com.teldalor.ui.screen.sync

class SyncManageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
