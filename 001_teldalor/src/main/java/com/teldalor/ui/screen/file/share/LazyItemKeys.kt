/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.teldalor.ui.screen.file.share

private class LazyItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
