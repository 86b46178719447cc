/*
 * Lets the grid ask for an item's content type by index.
 */
package com.teldalor.ui.screen.file

internal class RecentItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
