package com.teldalor.ui.screen.sync

/** Default content type for lazy list items: none. */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
