/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.teldalor.ui.screen.sync

internal inline fun <T> itemKeyByIndex(
    items: List<T>,
    crossinline key: (T) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
