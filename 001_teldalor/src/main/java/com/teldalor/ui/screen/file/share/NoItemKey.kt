/*
 * Key function that returns null for every item, whatever its value.
 */
package com.teldalor.ui.screen.file.share

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
