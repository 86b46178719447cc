/*
 * Gives every section item a null key, whatever the argument is.
 */
package com.teldalor.ui.screen.file.share

internal object FileShareSectionItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
