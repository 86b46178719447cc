/*
 * Turns a per-item key lambda into a lookup by index, with the same index bounds as items.
 */
package com.teldalor.ui.screen.mcp

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
