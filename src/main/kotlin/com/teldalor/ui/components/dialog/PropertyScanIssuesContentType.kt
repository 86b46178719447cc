/*
 * Gives every list index a null content type, after reading the item at that index.
 */
package com.teldalor.ui.components.dialog

class PropertyScanIssuesContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE") val item = items[index]
        return null
    }
}
