/*
 * Key function that ignores its item and always returns null.
 */
package com.teldalor.ui.screen.file.share

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
