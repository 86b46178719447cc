/*
 * Turns an item content-type lambda into an index lambda through items[index].
 */
package com.teldalor.ui.screen.settings

private class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
