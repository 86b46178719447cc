package com.teldalor.ui.screen.file

// Default item key: none, so the grid uses positional keys.
internal object RecentItemNoKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves the grid to key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
