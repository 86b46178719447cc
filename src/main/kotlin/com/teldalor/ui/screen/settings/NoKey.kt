package com.teldalor.ui.screen.settings

// Default content type: every item maps to null.
private object NoKey : Function1<Any?, Any?> {
    /**
     * Ignores the item and always returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
