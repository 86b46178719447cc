/*
 * Lets an item-based content-type lambda serve the grid's index-based content-type callback.
 */
package com.teldalor.ui.screen.device

private class DeviceMessagesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
