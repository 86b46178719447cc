/*
 * Maps a list index to a grid content type, which is null for every item.
 */
package com.teldalor.ui.screen.device

private class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
