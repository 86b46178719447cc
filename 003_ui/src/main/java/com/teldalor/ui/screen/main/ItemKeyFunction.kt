/*
 * Turns an item key selector into an index-based lookup over a list.
 */
package com.teldalor.ui.screen.main

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemKeyFunction(
    crossinline key: (Any?) -> Any?,
    items: List<Any?>
) = { index: Int -> key(items[index]) }
