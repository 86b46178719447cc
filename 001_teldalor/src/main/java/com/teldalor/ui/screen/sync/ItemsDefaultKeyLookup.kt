package com.teldalor.ui.screen.sync

/** Maps a lazy list index to the key of the item at that index. */
class ItemsDefaultKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
