package com.teldalor.ui.screen.sync

// Default item key: no explicit key for any item.
object LazyItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each item by position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
