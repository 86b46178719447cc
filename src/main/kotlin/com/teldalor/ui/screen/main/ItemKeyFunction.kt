package com.teldalor.ui.screen.main

// Maps an item index to the key of the item at that index.
internal class ItemKeyFunction(
        private val key: (Any) -> Any,
        private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within the items list, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
