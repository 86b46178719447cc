/*
 * Adapts a per-item content-type function to lookup by index over a fixed item list.
 */
package com.teldalor.ui.screen.device

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
