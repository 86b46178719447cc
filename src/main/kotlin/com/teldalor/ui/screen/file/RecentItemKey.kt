/*
 * Maps a grid index to its item, then to that item's key.
 */
package com.teldalor.ui.screen.file

internal class RecentItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
