/*
 * Maps a list index to its item's key; bad indexes throw.
 */
package com.teldalor.ui.screen.device

class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
