/*
 * Returns null for every item, including a null item.
 */
package com.teldalor.ui.screen.mcp

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
