/*
 * Looks up items[index] and returns the key function's result for it.
 */
package com.teldalor.ui.screen.file.share

class KeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
