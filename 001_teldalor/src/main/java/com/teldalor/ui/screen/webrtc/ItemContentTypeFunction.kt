/*
 * Adapts a per-item content-type function into an index lookup that reads the item from items.
 */
package com.teldalor.ui.screen.webrtc

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
