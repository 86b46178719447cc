/*
 * Adapts a per-item key lambda to an index lookup over the held items list.
 */
package com.teldalor.ui.screen.file.share

private class FileShareItemKey(
    private val key: (Any) -> (Any?),
    private val items: List<Any>,
) : (Int) -> (Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
