/*
 * Adapts a per-item content-type lambda to an index lookup by reading items at that index.
 */
package com.teldalor.ui.screen.file.share

private class FileShareItemContentType(
    private val contentType: (Any) -> (Any?),
    private val items: List<Any>,
) : (Int) -> (Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
