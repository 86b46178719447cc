package com.teldalor.ui.screen.main

// Default content type for list items: none.
internal object NullKeyFunction : (Any?) -> Void? {
    /**
     * Always returns null, whatever the item, so every item shares one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
